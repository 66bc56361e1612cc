package com.melrara.wifimaster.Base;

import android.webkit.WebView;

import com.melrara.wifimaster.Native.Struct.ShopInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the app keeps in memory for the session: the signed-in merchant's shop, and the page each
 * web view has loaded.
 */
public class CategoryCache {

    private static ShopInfo currentShop;
    private static final Map<WebView, String> webViewUrls = new WeakHashMap<>();

    public static synchronized ShopInfo getCurrentShop() {
        return currentShop;
    }

    public static synchronized void setShopInfo(ShopInfo shopInfo) {
        currentShop = shopInfo;
    }

    public static synchronized void clearShopInfo() {
        currentShop = null;
    }

    public static synchronized void recordUrl(WebView webView, String url) {
        webViewUrls.put(webView, url);
    }

    public static synchronized void release(WebView webView) {
        webViewUrls.remove(webView);
    }
}
