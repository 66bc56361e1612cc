/*
 * A plain serializable holder whose four public fields are set once by the constructor and then
 * read directly, so the whole group can travel as one Serializable extra.
 */
package com.elbebex.auth.model;

import java.io.Serializable;

/**
 * The app's id, scope, name and icon as the hotspot-key app's sign-in screen takes them in one extra.
 */
public class WkParamsConfig implements Serializable {

	public String mAppId;
	public String mScope;
	public String mAppName;
	public String mAppIcon;

	public WkParamsConfig(String appId, String scope, String appName, String appIcon) {
		mAppId = appId;
		mScope = scope;
		mAppName = appName;
		mAppIcon = appIcon;
	}
}
