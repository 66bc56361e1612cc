package com.elbebex.sdk.openapi;

import com.elbebex.sdk.stub.WkSDKReq;

/**
 * A request to the hotspot-key app: "login" with the app's name, icon and scope, or "pay" with the order.
 */
public class WkSDKParams extends WkSDKReq {

	public String mScope;
	public String mAppName;
	public String mAppIcon;

	public String mOpenId;
	public String mSign;
	public String mGoodsName;
	public String mOrderAmount;
	public String mMerchantNo;
	public String mMerchantOrderNo;
	public String mNotifyUrl;
	public String mExt;

	public WkSDKParams(String what) {
		super(what);
	}
}
