// Stand-in for the bluefay framework's string helper: md5Hex turns a text (a user id) into a name fit for a file
// or folder, its MD5 in hex.
package com.bluefay.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class StringUtils {

    public static String md5Hex(String text) {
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
