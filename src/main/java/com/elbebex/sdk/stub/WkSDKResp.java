package com.elbebex.sdk.stub;

import android.content.Context;
import android.content.Intent;

import com.elbebex.sdk.apps.IntentLauncher;

/**
 * The hotspot-key app's answer: 1 with the auth code in mData when the user signed in, another code
 * (1001 refused, 1005 left, 1006 no app) otherwise. It goes to the asking app's entry activity, which
 * takes the action ACTION in that package.
 */
public class WkSDKResp {

	public static final String ACTION = "wifi.intent.action.AUTHSDK_MESSAGE";
	private static final String EXTRA_WHAT = "what";
	private static final String EXTRA_RETCODE = "retcode";
	private static final String EXTRA_RETMSG = "retmsg";
	private static final String EXTRA_DATA = "data";

	public String mWhat;
	public int mRetCode;
	public String mRetMsg;
	public String mData;

	public WkSDKResp(String what) {
		mWhat = what;
	}

	public static void send(Context context, String pkg, WkSDKResp resp) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(pkg);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_WHAT, resp.mWhat);
		intent.putExtra(EXTRA_RETCODE, resp.mRetCode);
		intent.putExtra(EXTRA_RETMSG, resp.mRetMsg);
		intent.putExtra(EXTRA_DATA, resp.mData);
		IntentLauncher.startActivity(context, intent);
	}

	public static WkSDKResp decode(Intent intent) {
		WkSDKResp resp = new WkSDKResp(intent.getStringExtra(EXTRA_WHAT));
		resp.mRetCode = intent.getIntExtra(EXTRA_RETCODE, 1001);
		resp.mRetMsg = intent.getStringExtra(EXTRA_RETMSG);
		resp.mData = intent.getStringExtra(EXTRA_DATA);
		return resp;
	}
}
