// Replacement for the JS-bridge library the ad console used (not served): a JS function the page passed to a
// Java method; apply() calls it in the page with the given arguments, once, or every time when permanent.
package com.melrara.wifimaster.Ad.jsbridge;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

public class JsCallback {

	public static class JsCallbackException extends Exception {
		public JsCallbackException(String message) {
			super(message);
		}
	}

	private final WeakReference<WebView> mWebView;
	private final String mInjectedName;
	private final int mId;
	private boolean mPermanent;
	private boolean mUsed;

	public JsCallback(WebView view, String injectedName, int id) {
		mWebView = new WeakReference<>(view);
		mInjectedName = injectedName;
		mId = id;
	}

	public void setPermanent(boolean permanent) {
		mPermanent = permanent;
	}

	public void apply(Object... args) throws JsCallbackException {
		WebView view = mWebView.get();
		if (view == null) {
			throw new JsCallbackException("the page is gone");
		}
		if (mUsed && !mPermanent) {
			throw new JsCallbackException("the callback was already called");
		}
		mUsed = true;
		JSONArray values = new JSONArray();
		for (Object arg : args) {
			values.put(arg);
		}
		view.loadUrl("javascript:window." + mInjectedName + ".__callback(" + mId + "," + mPermanent + "," + values + ")");
	}
}
