package com.melrara.wifimaster.Ad.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {

    /** the app's version code, 0 when it can't be read */
    public static int getPkgCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** the app for the ad page: {"packageName", "versionName", "versionCode"} */
    public static String getApkInfo(Context context) {
        PackageInfo info = getPackageInfo(context);
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", context.getPackageName());
            json.put("versionName", info == null ? "" : info.versionName);
            json.put("versionCode", info == null ? 0 : info.versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
