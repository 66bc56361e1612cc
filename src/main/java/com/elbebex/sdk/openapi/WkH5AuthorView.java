package com.elbebex.sdk.openapi;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.sdk.callback.ResultCallback;

/**
 * Stand-in for the sign-in service's own page. The in-app sign-in view used when the hotspot-key app
 * can't take the request: it names the app that asks and the scope it asks for. The sign-in page itself
 * belongs to the hotspot-key service, which this build has not, so the view can only be left (back),
 * which answers the caller with 1005.
 */
public class WkH5AuthorView extends LinearLayout {

	private final TextView mTitle;
	private final TextView mScope;
	private ResultCallback mCallback;

	public WkH5AuthorView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mTitle = new TextView(context);
		mScope = new TextView(context);
		addView(mTitle);
		addView(mScope);
	}

	public void registerApp(WkSDKParams params) {
		mTitle.setText("“" + params.mAppName + "”申请使用你的热点钥匙帐号登录");
		mScope.setText("授权范围：" + params.mScope);
	}

	public void setAuthorizationCallback(ResultCallback callback) {
		mCallback = callback;
	}

	public void destory() {
		mCallback = null;
		removeAllViews();
	}
}
