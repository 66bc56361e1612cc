// Stand-in for the bluefay framework's preference helper (com.bluefay.util.PrefUtils): values in the app's
// default SharedPreferences, the same file WkServer.isAgree reads.
package com.bluefay.util;

import android.preference.PreferenceManager;

import com.bluefay.msg.MsgApplication;

public class PrefUtils {

	public static void setBooleanValue(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(MsgApplication.getAppContext()).edit()
				.putBoolean(key, value).apply();
	}
}
