// Stand-in for the bluefay framework's service base (com.bluefay.service.MsgService): a started service
// that the system recreates after it is killed.
package com.bluefay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MsgService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
