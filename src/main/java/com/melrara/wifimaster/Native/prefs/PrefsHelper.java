/*
 * Thin static wrappers around private SharedPreferences files, plus the file and key names callers
 * pass to them. Account data (last login time) lives in one named file, self-hotspot data in
 * another, and callers choose the file with the table argument.
 */
package com.melrara.wifimaster.Native.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static String accountPrefName = "account_pre";
    public static String lastLoginTimeKey = "last_login_time";

    public static String dataPrefName = "data_pre";
    public static String selfHotpointKey = "self_hotpoint";
    public static String selfHotpointWithStarKey = "self_hotpoint_withstar";
    public static String selfHotpointDataKey = "self_hotpoint_data";
    public static String selfHotpointDataTimeKey = "self_hotpoint_data_time";

    /**
     * defaultValue is returned when the key is absent from the named file.
     */
    public static String getString(Context context, String table, String key, String defaultValue) {
        // Opens the named preferences file in private mode on each call; the file name is the
        // table argument, e.g. dataPrefName.
        return context.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String table, String key, String val) {
        SharedPreferences.Editor edit = context.getSharedPreferences(table, Context.MODE_PRIVATE).edit();
        edit.putString(key, val);
        // commit writes synchronously and returns whether the value was persisted, which is passed
        // back to the caller.
        return edit.commit();
    }
}
