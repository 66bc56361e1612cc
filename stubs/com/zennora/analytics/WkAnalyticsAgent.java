// Stand-in for the SDK's analytics agent (com.zennora.analytics.WkAnalyticsAgent): it sends nothing
// anywhere and only writes each event to the Android log.
package com.zennora.analytics;

import android.util.Log;

import java.util.Map;

public class WkAnalyticsAgent {

	private static final String TAG = "analytics";

	public static void onEvent(String eventId) {
		Log.i(TAG, eventId);
	}

	public static void onEvent(String eventId, Map params) {
		Log.i(TAG, eventId + " " + params);
	}
}
