/*
 * Holds session state in static fields that are read and written under the class lock: the current
 * shop, the category list, a cp-token, and the URL recorded for each WebView. Setters store the
 * objects they are given as they are, replacing whatever was there before.
 */
package com.melrara.wifimaster.Base;

import android.webkit.WebView;

import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.ShopInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the app keeps in memory for the session: the signed-in merchant's shop, the merchant categories, and
 * the page each web view has loaded.
 */
public class CategoryCache {

    private static ShopInfo currentShop;
    private static List<BrandCategory> merchantCategories;
    /**
     * The keys are weak, so a WebView that is no longer referenced anywhere else leaves the map
     * even if release is never called for it.
     */
    private static final Map<WebView, String> webViewUrls = new WeakHashMap<>();
    private static String cpToken;

    public static synchronized ShopInfo getCurrentShop() {
        return currentShop;
    }

    public static synchronized void setShopInfo(ShopInfo shopInfo) {
        currentShop = shopInfo;
    }

    public static synchronized void clearShopInfo() {
        currentShop = null;
    }

    /** the token the H5 container sends with each page (header "cp-token"); "" when there is none */
    public static synchronized String getCpToken() {
        // A null token comes back as an empty string, so the header value is never null.
        return cpToken == null ? "" : cpToken;
    }

    public static synchronized void setCpToken(String token) {
        cpToken = token;
    }

    /** the links besides http(s) the H5 container follows: an intent: link opens the app it names */
    public static List<String> getAllowedUrlPrefixes() {
        // Builds a new list on every call. Arrays.asList returns a fixed-size list, so callers
        // cannot add prefixes to it.
        return Arrays.asList("intent:");
    }

    public static synchronized List<BrandCategory> getMerchantCategories() {
        return merchantCategories;
    }

    public static synchronized void setMerchantCategories(List<BrandCategory> categories) {
        merchantCategories = categories;
    }

    public static synchronized void recordUrl(WebView webView, String url) {
        // Replaces any URL recorded earlier for the same view.
        webViewUrls.put(webView, url);
    }

    public static synchronized void release(WebView webView) {
        webViewUrls.remove(webView);
    }
}
