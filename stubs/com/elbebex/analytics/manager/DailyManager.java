// Stand-in for the analytics daily report (com.elbebex.analytics.manager.DailyManager): once a day it reports
// the event "daily" through the analytics agent stand-in, which only logs it.
package com.elbebex.analytics.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.elbebex.analytics.AnalyticsAgent;

public class DailyManager {

	private static DailyManager sInstance;
	private final SharedPreferences mPrefs;

	private DailyManager(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("analytics_daily", Context.MODE_PRIVATE);
	}

	public static synchronized DailyManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DailyManager(context);
		}
		return sInstance;
	}

	public void sumbitDaily() {
		String today = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
		if (!today.equals(mPrefs.getString("day", null))) {
			mPrefs.edit().putString("day", today).apply();
			AnalyticsAgent.getInstance().onEvent("daily", today);
		}
	}
}
