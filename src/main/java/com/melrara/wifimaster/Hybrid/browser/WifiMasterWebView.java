/*
 * Turns on JavaScript and DOM storage for every instance, including views inflated from layouts
 * through this two-argument constructor. The JS objects are attached by the screens that use the
 * view.
 */
package com.melrara.wifimaster.Hybrid.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the app's web screens: their pages run JavaScript, which is how they reach the screens'
 * JS objects ("WiFiMaster", "WiFikey"), and keep their DOM storage.
 */
public class WifiMasterWebView extends WebView {

    public WifiMasterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
