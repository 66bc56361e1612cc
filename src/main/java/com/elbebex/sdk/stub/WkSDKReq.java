package com.elbebex.sdk.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.elbebex.sdk.apps.IntentLauncher;
import com.elbebex.sdk.openapi.WkAPIImpl;

/**
 * A request to the hotspot-key app as it travels in an intent: what is asked, by which app (id and
 * package), with its parameters as JSON.
 */
public class WkSDKReq {

	public static final String EXTRA_WHAT = "what";
	public static final String EXTRA_APPID = "appid";
	public static final String EXTRA_PKG = "pkg";
	public static final String EXTRA_PARAM = "param";

	public String mWhat;
	public String mPackageName;
	public String mAppId;
	public String mParams;

	public WkSDKReq(String what) {
		mWhat = what;
	}

	public static WkSDKReq decode(Intent intent) {
		WkSDKReq req = new WkSDKReq(intent.getStringExtra(EXTRA_WHAT));
		req.mAppId = intent.getStringExtra(EXTRA_APPID);
		req.mPackageName = intent.getStringExtra(EXTRA_PKG);
		req.mParams = intent.getStringExtra(EXTRA_PARAM);
		return req;
	}

	/** opens the hotspot-key app's sign-in screen with the request */
	public static void sendChina(Activity activity, WkSDKReq req) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(WkAPIImpl.WK_PACKAGE_NAME, WkAPIImpl.WK_AUTH_ACTIVITY));
		intent.putExtra(EXTRA_WHAT, req.mWhat);
		intent.putExtra(EXTRA_APPID, req.mAppId);
		intent.putExtra(EXTRA_PKG, req.mPackageName);
		intent.putExtra(EXTRA_PARAM, req.mParams);
		IntentLauncher.startActivity(activity, intent);
	}
}
