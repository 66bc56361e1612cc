/*
 * Hosts the scanning screen: it keeps the display on, applies the dark action bar and title, then
 * adds a WifiCaptureFragment.
 */
package com.elbebex.scan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import bluefay.app.FragmentActivity;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.zxing.R;

public class CaptureActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsAgent.getInstance().onEvent("wkqrs_at");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setActionBarDarkTheme();
        setTitle(R.string.wkscan_activity_scan_title);
        Intent intent = getIntent();

        // The launching intent's extras become the fragment's arguments, which is where it reads
        // msgid and FOR_RESULT.
        addFragment(WifiCaptureFragment.class.getName(), intent.getExtras(), false);
        AnalyticsAgent.getInstance().onEvent("wkqrs_at_f");
    }
}
