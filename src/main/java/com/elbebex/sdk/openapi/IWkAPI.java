package com.elbebex.sdk.openapi;

import android.content.Intent;

/**
 * The open SDK's API: requests to the hotspot-key app and its answers.
 */
public interface IWkAPI {

	void handleIntent(Intent data, IWkAPIEventHandler handler);

	boolean isWkAppInstalled();

	boolean isWkAppSupportAPI();

	void onRelease();

	void sendReq(WkSDKParams params);
}
