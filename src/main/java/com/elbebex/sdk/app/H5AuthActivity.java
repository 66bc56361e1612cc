/*
 * Hosts an H5 authorization view for a login request decoded from the launching intent. onCreate
 * fills login parameters from the request, registers them on the view and attaches an
 * H5LoginCallback. Pressing back reports code 1005 through a second callback, which also answers
 * the caller and finishes the activity.
 */
package com.elbebex.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elbebex.sdk.callback.ResultCallback;
import com.elbebex.sdk.openapi.WkAPIFactory;
import com.elbebex.sdk.openapi.WkH5AuthorView;
import com.elbebex.sdk.openapi.WkSDKParams;
import com.elbebex.sdk.stub.WkSDKReq;

import org.json.JSONObject;

public class H5AuthActivity extends Activity {
	private WkH5AuthorView authorView;
	WkSDKReq request;
	ResultCallback callback = new H5LoginCallback(this);

	/**
	 * Returns BASE when param is not JSON or has no scope key; for example, {"scope":"USER"}
	 * yields USER.
	 */
	private static String parseScope(String param) {
		String scope = "BASE";
		try {
			JSONObject json = new JSONObject(param);
			if (json.has("scope")) {
				scope = json.getString("scope");
			}
		} catch (Exception e) {

		}
		return scope;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		request = WkSDKReq.decode(this.getIntent());

		authorView = WkAPIFactory.createH5View(this);
		WkSDKParams params = new WkSDKParams("login");
		params.mAppName = "";
		params.mAppIcon = "";
		params.mAppId = request.mAppId;
		params.mPackageName = getPackageName();
		params.mScope = parseScope(request.mParams);
		authorView.registerApp(params);

		authorView.setAuthorizationCallback(new H5LoginCallback(this));
		setContentView(authorView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (authorView != null) {
			authorView.destory();
		}
		authorView = null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back sends code 1005 with no message to the requesting app, and returning false reports
		// the key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // back button pressed!
			callback.run(1005, null, null);
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
