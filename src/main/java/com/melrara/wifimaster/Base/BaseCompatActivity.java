/*
 * Does the same exit handling as the plain base, on an AppCompatActivity. It registers for
 * ACTION_APP_EXIT in onCreate, finishes when the broadcast arrives, and unregisters in onDestroy.
 */
package com.melrara.wifimaster.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the screens that host fragments of both fragment managers. The app's exit (the main
 * screen's second back) closes them.
 */
public class BaseCompatActivity extends AppCompatActivity {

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
		// Undoes the registration from onCreate. Without it, Android reports the receiver as
		// leaked when the activity is destroyed.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
