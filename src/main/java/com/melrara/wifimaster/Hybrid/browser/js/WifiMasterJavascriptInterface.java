/*
 * Exposes two methods that pages can call and forwards them to the screen. onPageLoadComplete is
 * posted to the activity's UI thread. selectAddress calls its listener directly on the bridge
 * thread, so that listener must move any UI work itself. Either listener may be null, and the call
 * is then dropped.
 */
package com.melrara.wifimaster.Hybrid.browser.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object "WiFiMaster" of the app's web pages: a page reports that it has loaded, with its arguments
 * (heard on the main thread), and asks for the app's own screens (selectAddress), which the screen's
 * listener opens.
 */
public class WifiMasterJavascriptInterface {

    private final Activity activity;
    private final PageLoadCompleteListener pageLoadCompleteListener;
    private final OnJsMethodCalledListener jsMethodCalledListener;

    /**
     * For screens that only need the load notice; a page's selectAddress calls are then ignored.
     */
    public WifiMasterJavascriptInterface(Activity activity, WebView webView, PageLoadCompleteListener listener) {
        this(activity, webView, listener, null);
    }

    public WifiMasterJavascriptInterface(Activity activity, WebView webView, PageLoadCompleteListener listener,
            OnJsMethodCalledListener jsListener) {
        this.activity = activity;
        this.pageLoadCompleteListener = listener;
        this.jsMethodCalledListener = jsListener;
    }

    @JavascriptInterface
    public void onPageLoadComplete(final String argumentsJson) {
        if (pageLoadCompleteListener != null) {
            // Bridge calls do not arrive on the main thread, so the listener call is posted to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageLoadCompleteListener.onPageLoadComplete(argumentsJson);
                }
            });
        }
    }

    /** callback: the JS function that gets the address the user picked */
    @JavascriptInterface
    public void selectAddress(String callback) {
        if (jsMethodCalledListener != null) {
            jsMethodCalledListener.onJsMethodCalled("selectAddress", callback);
        }
    }
}
