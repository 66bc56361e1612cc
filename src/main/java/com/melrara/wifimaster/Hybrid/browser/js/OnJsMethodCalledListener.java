/*
 * Receives a page's bridge call by method name, with its string arguments.
 */
package com.melrara.wifimaster.Hybrid.browser.js;

public interface OnJsMethodCalledListener {

    /** the page called method with args; this runs on the page's JS thread */
    void onJsMethodCalled(String method, String... args);
}
