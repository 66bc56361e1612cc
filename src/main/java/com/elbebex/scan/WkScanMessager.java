/*
 * Wraps a result Bundle in a pooled Message under the given id and hands it to the
 * application-wide dispatcher.
 */
package com.elbebex.scan;

import android.os.Bundle;
import android.os.Message;

import com.elbebex.core.WkApplication;

public class WkScanMessager {
	public static final int MSG_APP_SCAN = 128037;
	public static final int MSG_APP_SCAN_ANIMATOR_START = 128038;

	public static void sendScanResult(int msgId, Bundle data) {
		Message msg = Message.obtain();
		msg.what = msgId;
		msg.obj = data;
		WkApplication.dispatch(msg);
	}
}
