/*
 * Shows a fixed notice; its back button only finishes this screen, which returns the user to the
 * screen that opened it.
 */
package com.melrara.wifimaster.Base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.melrara.wifimaster.R;

/**
 * Tells the user that signing in needs the hotspot-key app, which is not on the phone.
 */
public class WkAppNoInstalled extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wk_app_no_installed);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
