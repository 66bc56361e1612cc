/*
 * Gives each plain screen a shared exit: onCreate registers a receiver for
 * AppConstants.ACTION_APP_EXIT, the receiver finishes the activity when that broadcast arrives,
 * and onDestroy unregisters it.
 */
package com.melrara.wifimaster.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The base of the app's plain screens: the H5 container's base activity, a support FragmentActivity with
 * its progress dialog. The app's exit (the main screen's second back) closes them.
 */
public class BaseActivity extends com.melrara.wifimaster.Hybrid.ui.activity.BaseActivity {

	/**
	 * One instance per activity. unregisterReceiver needs the same object that was registered in
	 * onCreate, so it is kept in a field.
	 */
	private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(exitReceiver, new IntentFilter(AppConstants.ACTION_APP_EXIT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
