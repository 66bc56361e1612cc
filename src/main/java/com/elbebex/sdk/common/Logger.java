package com.elbebex.sdk.common;

import android.util.Log;

public final class Logger {

	private static final String TAG = "WkSDK";

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void exception(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
