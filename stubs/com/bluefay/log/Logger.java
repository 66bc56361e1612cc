// Stand-in for the bluefay framework's logger (com.bluefay.log.Logger): formats with String.format when
// arguments are given and writes to the Android log.
package com.bluefay.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "bluefay";

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg + " " + java.util.Arrays.toString(args);
        }
    }

    public static void debug(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
