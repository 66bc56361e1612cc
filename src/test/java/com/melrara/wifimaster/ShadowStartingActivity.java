/*
 * Makes startActivityIfNeeded always start the intent through the real activity's startActivity
 * and return true, so the start is recorded like any other and the request code is dropped.
 */
package com.melrara.wifimaster;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The platform's startActivityIfNeeded for all tests (robolectric.properties): it starts the screen, recorded as the
 * other starts are.
 */
@Implements(Activity.class)
public class ShadowStartingActivity extends ShadowActivity {
	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
		realActivity.startActivity(intent);
		return true;
	}
}
