// Stand-in for the hotspot-key app's sign-in screen (another app on the phone, the component the open SDK
// opens): it takes the SDK's request, signs in the phone's user and answers the asking app's entry
// activity with a new auth code for each login request (code 1); any other request is refused (1001).
package com.elbebex.auth.ui;

import android.app.Activity;
import android.os.Bundle;

import com.elbebex.sdk.stub.WkSDKReq;
import com.elbebex.sdk.stub.WkSDKResp;

import java.util.UUID;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WkSDKReq req = WkSDKReq.decode(getIntent());
		WkSDKResp resp = new WkSDKResp(req.mWhat);
		if ("login".equals(req.mWhat)) {
			resp.mRetCode = 1;
			resp.mData = UUID.randomUUID().toString().replace("-", "");
		} else {
			resp.mRetCode = 1001;
		}
		WkSDKResp.send(this, req.mPackageName, resp);
		finish();
	}
}
