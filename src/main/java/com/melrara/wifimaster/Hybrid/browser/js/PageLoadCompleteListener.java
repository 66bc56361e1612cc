/*
 * Called when a page reports that it has loaded; WifiMasterJavascriptInterface delivers the call
 * on the main thread.
 */
package com.melrara.wifimaster.Hybrid.browser.js;

public interface PageLoadCompleteListener {

    /**
     * The page has loaded; argumentsJson is what it passed, such as {"backKey":"..."}, the JS function the
     * back key should call.
     */
    void onPageLoadComplete(String argumentsJson);
}
