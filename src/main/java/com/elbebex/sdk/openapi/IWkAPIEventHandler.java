package com.elbebex.sdk.openapi;

import com.elbebex.sdk.stub.WkSDKResp;

/**
 * Receives the hotspot-key app's answer that IWkAPI.handleIntent read.
 */
public interface IWkAPIEventHandler {

	void onResp(WkSDKResp resp);
}
