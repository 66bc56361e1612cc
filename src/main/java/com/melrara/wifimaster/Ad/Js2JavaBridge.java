/*
 * Holds the static methods that page script calls through the "WKADAPI" interface registered by
 * AdManagerActivity; each one takes the WebView as its first argument. Simple requests such as
 * toasts, dialogs, the clipboard and install checks are answered here directly. Requests that need
 * the activity go through the static controller, which delegateEvent sets in onCreate and destroy
 * clears, so they depend on a live activity. JSON parameter strings are parsed by JSParamsParser;
 * if parsing fails it returns null, and the call then does nothing.
 */
package com.melrara.wifimaster.Ad;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.melrara.wifimaster.Ad.jsbridge.JsCallback;
import com.melrara.wifimaster.Ad.utils.DeviceUtil;
import com.melrara.wifimaster.Ad.utils.TaskExecutor;
import com.elbebex.sdk.apps.AppInstallChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class Js2JavaBridge {

    private static final String TAG = "HostJsScope";

    /**
     * Only one controller is held, and a later delegateEvent call replaces the earlier one.
     */
    private static AdManagerController controller;

    public static void delegateEvent(AdManagerController del) {
        controller = del;
    }

    public static void destroy() {
        controller = null;
    }

    // ---------------------------------------
    // api name lists
    // ---------------------------------------

    public static void toast(WebView webView, String msg) {
        // Uses the WebView's context, so no activity reference is needed.
        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toast(WebView webView, String msg, int len) {
        Toast.makeText(webView.getContext(), msg, len).show();
    }

    public static void alert(WebView webView, String msg) {
        // The dialog cannot be cancelled by back or an outside touch; only its OK button closes
        // it.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(webView.getContext());
        localBuilder.setTitle("提示:");
        localBuilder.setMessage(msg);
        localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        localBuilder.setCancelable(false);
        localBuilder.create();
        localBuilder.show();
    }

    /**
     * 获取操作系统类型
     */
    public static String getOsType(WebView webView) {
        // Always returns "android", whatever the device.
        return "android";
    }

    public static void doStuff(WebView webView) {
        Log.e(TAG, "doStuff invoke");
    }

    /**
     * 延迟js调用(second)
     *
     * @param second   秒数
     * @param backMsg  返回参数
     */
    public static void delayJsCallBack(WebView webView, int second, final String backMsg, final JsCallback callback) {
        // Seconds become milliseconds, so second = 3 waits 3000 ms before the callback runs on the
        // UI thread. A callback exception is only printed.
        TaskExecutor.scheduleTaskOnUiThread(second * 1000, new Runnable() {
            @Override
            public final void run() {
                try {
                    callback.apply(backMsg);
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 多次调用js
     *
     * @param msg      返回参数
     */
    public static void invokeJsCallBack(WebView webView, String msg, JsCallback jsmethod) {
        try {
            // The callback is marked permanent before the call, because this method is meant for
            // callbacks the page invokes more than once.
            jsmethod.setPermanent(true);
            jsmethod.apply(msg);
        } catch (JsCallback.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    public static void upload(WebView webView, String callback, String params) {
        // A null or invalid params string gives null, so nothing happens.
        ImageParams imageParams = JSParamsParser.parseImageParams(params);
        if (imageParams != null) {
            controller.upload(imageParams, callback);
        }
    }

    public static void uploadEditorFile(WebView webView, String callback, String params) {
        ImageParams imageParams = JSParamsParser.parseImageParams(params);
        if (imageParams != null) {
            controller.uploadEditorFile(imageParams, callback);
        }
    }

    public static void customUploadCamera(WebView webView, String callback, String params) {
        ImageParams imageParams = JSParamsParser.parseImageParams(params);
        if (imageParams != null) {
            // The JSON "url" key becomes the controller's custom upload target.
            controller.customUploadCamera(imageParams, imageParams.uploadUrl, callback);
        }
    }

    public static void customUploadGallery(WebView webView, String callback, String params) {
        ImageParams imageParams = JSParamsParser.parseImageParams(params);
        if (imageParams != null) {
            controller.customUploadGallery(imageParams, imageParams.uploadUrl, callback);
        }
    }

    public static void setTitle(WebView webView, String title) {
        // The controller drops empty titles.
        controller.setTitle(title);
    }

    public static String getApkInfo(WebView webView) {
        return DeviceUtil.getApkInfo(webView.getContext());
    }

    public static String isInstallApk(WebView webView, String pkgName) {
        // Returns "1" or "0" as a string for the page script.
        return AppInstallChecker.isAppInstalled(webView.getContext(), pkgName) ? "1" : "0";
    }

    public static String getPlatform(WebView webView) {
        return Config.appPlatform;
    }

    public static void copy(WebView webView, String text) {
        ClipboardManager clipboard = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Stores a plain-text clip with the label "text".
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static void getGPS(WebView webView, String params) {
        // If parsing fails, the location request is not started.
        GpsParams gpsParams = JSParamsParser.parseGpsParams(params);
        if (gpsParams != null) {
            controller.getGPS(gpsParams);
        }
    }

    // ---------------------------------------
    // json params parser
    // ---------------------------------------

    static class GpsParams {
        /**
         * Read from the JSON keys "__success" and "__error". optString gives "" when a key is
         * missing, so the callback name is then empty.
         */
        public String successCallback;
        public String failCallback;
    }

    static class ImageParams {
        /**
         * -1 marks a missing key, and gotoTakePictureActivity does not send a -1 value as an
         * extra.
         */
        public int widthCrop;
        public int heightCrop;
        public int cropFlag;
        /**
         * Null when the JSON has no "url" key.
         */
        public String uploadUrl;
    }

    static class JSParamsParser {

        /**
         * Catches every exception, including the RuntimeException thrown for null input and
         * JSONException for bad JSON, and turns it into a null result.
         */
        public static ImageParams parseImageParams(String paramString) {
            ImageParams params = null;
            try {
                params = parseImageParamsInternal(paramString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }

        public static GpsParams parseGpsParams(String paramString) {
            GpsParams params = null;
            try {
                params = parseGpsParamsInternal(paramString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }

        private static ImageParams parseImageParamsInternal(String params) throws JSONException {
            if (params == null) {
                // Thrown on purpose so the public wrapper returns null instead of building params.
                throw new RuntimeException("params is null");
            }
            ImageParams imageParams = new ImageParams();
            JSONObject json = new JSONObject(params);
            // For example, {"width":300} gives widthCrop 300, heightCrop -1, cropFlag -1 and
            // uploadUrl null.
            imageParams.widthCrop = json.optInt("width", -1);
            imageParams.heightCrop = json.optInt("height", -1);
            imageParams.cropFlag = json.optInt("cropFlag", -1);
            imageParams.uploadUrl = json.optString("url", null);
            return imageParams;
        }

        private static GpsParams parseGpsParamsInternal(String params) throws JSONException {
            if (params == null) {
                throw new RuntimeException("params is null");
            }
            GpsParams gpsParams = new GpsParams();
            JSONObject json = new JSONObject(params);
            // Reads the names of the success and error callbacks from the page's params.
            gpsParams.successCallback = json.optString("__success");
            gpsParams.failCallback = json.optString("__error");
            return gpsParams;
        }

    }
}
