/*
 * Shows the static help center page under a toolbar whose back control finishes the screen.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.R;

/**
 * 帮助中心
 */

public class AccountSafeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_safe_help);

        // 标题栏
        LinearLayout linearBack = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing removes this screen, so the user returns to whichever screen started
                // it.
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_toolbar_title)).setText(R.string.account_safe_help_center_title);
    }
}
