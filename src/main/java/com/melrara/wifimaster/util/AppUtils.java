package com.melrara.wifimaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.R;

import java.io.Closeable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static void putValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A response is good when its result code is 0. A lost session ("H.APHOST.0019") tells the
     * app that the login expired.
     */
    public static boolean checkResponse(Context context, JSONObject response) {
        if (response == null) {
            return false;
        }
        if ("H.APHOST.0019".equals(response.optString(AppConstants.RET_CODE_KEY)) && context != null) {
            Intent intent = new Intent(AppConstants.ACTION_LOGIN_EXPIRED);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
        return response.optInt(AppConstants.RET_CODE_KEY, -1) == 0;
    }

    /** the build the app is: "debug" or "release" */
    public static String getVersionTag(Context context) {
        return AppConstants.DEBUG ? "debug" : "release";
    }

    /** the user leaves the app from its main page: every screen closes */
    public static void onAppExit(Activity activity, String exitParam) {
        sendAction(activity, AppConstants.ACTION_APP_EXIT);
    }

    /** a broadcast of the action to this app's own receivers */
    public static void sendAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Never null: checked for a good response, else state -1 with the server's code and message.
     */
    public static TaskState parseTaskState(Context context, JSONObject response) {
        TaskState state = new TaskState();
        if (checkResponse(context, response)) {
            state.setSuccess(true);
        } else if (response == null) {
            state.message = "网络异常，请稍后再试";
        } else {
            state.code = response.optInt(AppConstants.RET_CODE_KEY, -1);
            state.message = response.optString(AppConstants.RET_MSG_KEY);
        }
        return state;
    }

    public static String getBasePath() {
        return AppConstants.AppDirs.getRootDir();
    }

    public static int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static double parseDoubleSafe(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** null and the text "null" (a JSON null read as a string) become "" */
    public static String cleanString(String value) {
        if (value == null || "null".equals(value)) {
            return "";
        }
        return value;
    }

    /** the date days days before today, as yyyyMMdd */
    public static String dayKey(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    /** the visitor list's first page: today, as yyyyMMdd */
    public static String getInitialCursor() {
        return dayKey(0);
    }

    /** the page days days from cursor (a yyyyMMdd day), or null without a cursor */
    public static String getNextCursor(String cursor, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = cursor == null ? null : format.parse(cursor, new ParsePosition(0));
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return format.format(calendar.getTime());
    }

    /** a visit time (yyyyMMddHHmm...) in milliseconds, or null when it isn't one */
    public static Long parseVisitTime(String time) {
        Date date = time == null ? null : new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(time, new ParsePosition(0));
        return date == null ? null : date.getTime();
    }

    /** a time in milliseconds as the message list shows it */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    private static final int[] DEFAULT_HEADS = {R.drawable.default_head_1, R.drawable.default_head_2, R.drawable.default_head_3};

    /** a default head picture for a visitor without one, chosen by any number */
    public static int getDefaultHeadRes(int index) {
        return DEFAULT_HEADS[Math.floorMod(index, DEFAULT_HEADS.length)];
    }

    /** dp in pixels on the context's screen */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** the newest last known location of any provider, or null without one or without permission */
    public static Location getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) {
            return null;
        }
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return best;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** the signal level of a dBm value, 0 (weakest) to 3 */
    public static int getSignalLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 4);
    }

    /** the Wi-Fi state (WifiManager.WIFI_STATE_*) */
    public static int getWifiMode(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? WifiManager.WIFI_STATE_UNKNOWN : manager.getWifiState();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /** the screen's height in pixels */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** runs the callback on the main thread; a null callback is skipped */
    public static void notifyCallback(final Callback callback, final int code, final String msg, final Object data) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.run(code, msg, data);
            }
        });
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** runs the callback at once; a null callback is skipped */
    public static void invokeCallback(Callback callback, int code, String msg, Object data) {
        if (callback != null) {
            callback.run(code, msg, data);
        }
    }

    /** the JSON object of text; an empty one when text holds none */
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** the shop id the back end gave a submitted shop (DataInterface.queryShop's payload) */
    public static int parseAuthResult(Object payload) {
        return payload instanceof Integer ? (Integer) payload : 0;
    }

    /** the active network is a connected Wi-Fi network */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** opens the installed app's launcher screen; false when it has none */
    public static boolean launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
