package com.melrara.wifimaster.Base;

/**
 * The base of the app's plain screens: the H5 container's base activity, a support FragmentActivity with
 * its progress dialog.
 */
public class BaseActivity extends com.melrara.wifimaster.Hybrid.ui.activity.BaseActivity {
}
