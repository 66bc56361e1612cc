/*
 * Answers a login request with the given code, putting retMsg in both the data and message fields.
 * It sends the response to the requesting package and finishes the activity, and ignores missing
 * or non-login requests.
 */
package com.elbebex.sdk.app;

import com.elbebex.sdk.callback.ResultCallback;
import com.elbebex.sdk.stub.WkSDKResp;

final class H5LoginCallback implements ResultCallback {

	final H5AuthActivity activity;

	H5LoginCallback(H5AuthActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run(int retCode, String retMsg, Object data) {
		if (activity.request == null
				|| !"login".equals(activity.request.mWhat)) {
			return;
		}
		WkSDKResp resp = new WkSDKResp("login");
		resp.mRetCode = retCode;
		resp.mData = retMsg;
		resp.mRetMsg = retMsg;
		WkSDKResp.send(activity, activity.request.mPackageName, resp);
		activity.finish();
	}
}
