package com.elbebex.sdk.openapi;

import android.app.Activity;

/**
 * Makes the SDK's objects for an activity.
 */
public class WkAPIFactory {

	public static IWkAPI createIWkAPI(Activity activity) {
		return new WkAPIImpl(activity);
	}

	public static WkH5AuthorView createH5View(Activity activity) {
		return new WkH5AuthorView(activity);
	}
}
