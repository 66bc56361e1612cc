// Stand-in for the bluefay framework's string helper (com.bluefay.a.e): b() turns a text (a user id) into a
// name fit for a file or folder, its MD5 in hex; a(Context) is the screen's width and a(Context, float) dp in pixels.
package com.bluefay.a;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class e {

    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int a(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String b(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
