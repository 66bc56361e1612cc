/*
 * Passes each page call to one listener by method name with no arguments, on the bridge thread. A
 * null listener drops the calls.
 */
package com.melrara.wifimaster.Hybrid.browser.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object "WiFikey" of the app's web pages: a page asks the screen that shows it to close, or to close
 * its banner ad; the screen's listener does it.
 */
public class WkBrowserJsInterface {

    private final OnJsMethodCalledListener listener;

    public WkBrowserJsInterface(Activity activity, WebView webView, OnJsMethodCalledListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void closeBrowser() {
        call("closeBrowser");
    }

    @JavascriptInterface
    public void closeBannerAd() {
        call("closeBannerAd");
    }

    /**
     * The listener receives an empty args array for both methods.
     */
    private void call(String method) {
        if (listener != null) {
            listener.onJsMethodCalled(method);
        }
    }
}
