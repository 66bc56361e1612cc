// Stand-in for the bluefay framework's logger (com.bluefay.log.Logger): writes to the Android log.
package com.bluefay.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "bluefay";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        error(e);
    }
}
