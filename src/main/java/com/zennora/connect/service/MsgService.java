/*
 * Extends a library message service so that each start logs an analytics event whose name is built
 * from the intent's "source" extra, and creation calls DailyManager's sumbitDaily. The static
 * helper starts the service through an action intent.
 */
package com.zennora.connect.service;

import android.content.Context;
import android.content.Intent;

import com.bluefay.log.Logger;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.analytics.manager.DailyManager;

public class MsgService extends com.bluefay.service.MsgService {

	@Override
	public void onCreate() {
		super.onCreate();
		DailyManager.getInstance(this).sumbitDaily();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			int result = super.onStartCommand(intent, flags, startId);

			if (intent != null) {
				String source = intent.getStringExtra("source");
				Logger.debug("source:" + source);
				if (source != null) {
					// the first start of the service reports a different event than later starts
					if (startId == 1) {
						AnalyticsAgent.getInstance().onEvent("cw01_" + source);
					} else {
						AnalyticsAgent.getInstance().onEvent("cw11_" + source);
					}
				}
			}
			return result;
		} catch (Throwable e) {
			// Any throwable, including one from the parent's handling, is swallowed, and
			// START_STICKY asks the system to restart the service.
			return START_STICKY;
		}
	}

	public static void startStickyService(Context context) {
		Intent intent = new Intent("wifi.intent.action.STICKY_SERVICE");
		// Limiting the action intent to this app's package keeps other apps from handling it.
		intent.setPackage(context.getPackageName());
		try {
			context.startService(intent);
		} catch (SecurityException e) {
			Logger.error(e);
		}
	}

}
