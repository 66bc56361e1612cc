/*
 * Hosts DownloadFragment, with no arguments, in an activity whose action bar uses the dark theme.
 */
package com.elbebex.dm.ui;

import android.os.Bundle;

import bluefay.app.FragmentActivity;

public class DownloadList extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarDarkTheme();
        addFragment(DownloadFragment.class.getName(), null, false);
    }
}
