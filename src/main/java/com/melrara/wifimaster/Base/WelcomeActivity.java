/*
 * Holds start-up until every permission in PermissionHelper.requiredPermissions is granted. Both
 * the dialog callback and each onResume check this, and the first one that finds them all granted
 * calls openNext. openNext starts MainActivity when AccountManager reports a stored session, or
 * LoginActivity otherwise, and then finishes this screen.
 */
package com.melrara.wifimaster.Base;

import android.content.Intent;
import android.os.Bundle;

import com.melrara.wifimaster.Native.Activity.LoginActivity;
import com.melrara.wifimaster.Native.Activity.MainActivity;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.PermissionHelper;

/**
 * The launcher: it asks for the permissions the app needs (PermissionHelper keeps asking here until they
 * are granted, and it checks again when it resumes), then opens the main screen for a stored session,
 * else the login screen.
 */
public class WelcomeActivity extends BaseActivity {

	private PermissionHelper permissionHelper;
	/**
	 * Set by the first openNext call, so the next screen is started only once even when the
	 * callback and onResume both find every permission granted.
	 */
	private boolean opened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		permissionHelper = new PermissionHelper(this);
		permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
			@Override
			public void onResult(boolean granted) {
				// The callback's own flag is not trusted alone; every required permission is
				// checked again.
				if (granted && allGranted()) {
					openNext();
				}
			}
		}, PermissionHelper.requiredPermissions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from the system settings with the permissions granted, it goes on as after the dialog
		if (allGranted()) {
			openNext();
		}
	}

	private boolean allGranted() {
		for (String permission : PermissionHelper.requiredPermissions) {
			if (!permissionHelper.hasPermission(permission)) {
				return false;
			}
		}
		return true;
	}

	private void openNext() {
		if (opened) {
			return;
		}
		opened = true;
		Intent intent;
		if (AccountManager.getInstance().isLoggedIn()) {
			intent = new Intent(this, MainActivity.class);
		} else {
			intent = new Intent(this, LoginActivity.class);
		}
		startActivity(intent);
		// Finishing takes the launcher off the back stack, so back from the next screen does not
		// return here.
		finish();
	}
}
