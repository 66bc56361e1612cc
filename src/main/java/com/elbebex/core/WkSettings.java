/*
 * Static string reads and writes over the app's SharedPreferences. getStringValue reads from any
 * named file, and the Private pair works on one fixed file. Every call fetches the preferences
 * again through the application context.
 */
package com.elbebex.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bluefay.msg.MsgApplication;

/**
 * Settings on SharedPreferences: a named file, or the SDK's own private file.
 */
public class WkSettings {

    private static final String PRIVATE_FILE = "wk_sdk_settings";

    private static SharedPreferences prefs(String file) {
        return MsgApplication.getAppContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getStringValue(String file, String key, String def) {
        return prefs(file).getString(key, def);
    }

    public static String getStringValuePrivate(String key, String def) {
        return getStringValue(PRIVATE_FILE, key, def);
    }

    public static void setStringValuePrivate(String key, String value) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following get already sees it.
        prefs(PRIVATE_FILE).edit().putString(key, value).apply();
    }
}
