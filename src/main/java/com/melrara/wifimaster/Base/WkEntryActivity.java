/*
 * Passes the hotspot-key SDK's answer on through static state. onCreate hands the launching intent
 * to the SDK, which reports through onResp, and then finishes right away. onResp marks that an
 * answer came and keeps the auth code only for a successful login. A caller checks isHandled and
 * takes the code with consumePendingData, which clears both fields.
 */
package com.melrara.wifimaster.Base;

import android.app.Activity;
import android.os.Bundle;

import com.elbebex.sdk.openapi.IWkAPI;
import com.elbebex.sdk.openapi.IWkAPIEventHandler;
import com.elbebex.sdk.openapi.WkAPIFactory;
import com.elbebex.sdk.stub.WkSDKResp;

/**
 * Receives the hotspot-key app's answer to the sign-in request and keeps its auth code for
 * LoginActivity, which takes it on its next resume.
 */
public class WkEntryActivity extends Activity implements IWkAPIEventHandler {

	/** the code the SDK answers a signed-in user with; its data is the auth code */
	private static final int RESULT_OK_CODE = 1;

	/**
	 * Static so the answer outlives this activity's immediate finish. Every read and write happens
	 * under the class lock.
	 */
	private static boolean handled;
	private static String pendingData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWkAPI api = WkAPIFactory.createIWkAPI(this);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(WkSDKResp resp) {
		synchronized (WkEntryActivity.class) {
			handled = true;
			pendingData = "login".equals(resp.mWhat) && resp.mRetCode == RESULT_OK_CODE ? resp.mData : null;
		}
	}

	/** whether an answer came since the last consumePendingData */
	public static synchronized boolean isHandled() {
		return handled;
	}

	/** the auth code of the last answer (null when the user did not sign in), once */
	public static synchronized String consumePendingData() {
		String data = pendingData;
		pendingData = null;
		handled = false;
		return data;
	}
}
