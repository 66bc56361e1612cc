/*
 * Hosts PermissionsFragment in a preference screen with a dark action bar and the permissions
 * title, passing it no arguments.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Bundle;

import bluefay.preference.PreferenceActivity;

import com.melrara.wifimaster.R;

/**
 *
 * Uses：权限管理界面
 *
 */

public class PermissionsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置暗色ActionBar
        setActionBarDarkTheme();
        setTitle(R.string.settings_permissions);
        addFragment(PermissionsFragment.class.getName(), null, false);
    }
}
