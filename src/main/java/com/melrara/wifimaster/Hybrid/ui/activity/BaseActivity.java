/*
 * Gives activities one lazily created progress dialog, which showProgress creates or re-shows and
 * dismissProgress hides; any exception from either call is swallowed.
 */
package com.melrara.wifimaster.Hybrid.ui.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    
    private ProgressDialog progressDialog;
    
    protected void showProgress(String title, String msg) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, title, msg);
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }
    
    protected void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

}
