// Stand-in for the analytics agent (com.elbebex.analytics.AnalyticsAgent): it sends nothing anywhere and
// only writes each event and each feedback to the Android log.
package com.elbebex.analytics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bluefay.core.Callback;

public class AnalyticsAgent {

    private static final String TAG = "analytics";
    private static AnalyticsAgent sInstance;

    public static synchronized AnalyticsAgent getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsAgent();
        }
        return sInstance;
    }

    public void onEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public void onEvent(String eventId, String value) {
        Log.i(TAG, eventId + " " + value);
    }

    /** logs the feedback and answers 1 (taken) on the main thread */
    public void sendFeedback(String phone, String content, String device, final Callback callback) {
        Log.i(TAG, "feedback phone=" + phone + " device=" + device + " content=" + content);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.run(1, null, null);
                }
            });
        }
    }
}
