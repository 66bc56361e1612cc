/*
 * Shows the account and security menu and opens its two sub-screens. onCreate attaches one shared
 * listener, optionClickListener, to both the help row and the delete row. The listener tells the
 * rows apart by view id and starts AccountSafeHelpActivity or AccountSafeDeleteActivity on top of
 * this screen. The toolbar back control finishes this screen.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.R;

/**
 * 账号与安全
 */

public class AccountSafeActivity extends BaseActivity {

    /**
     * Any other view id does nothing. This screen is not finished when a row is tapped, so it
     * stays beneath the screen that opens.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_help) {
                Intent intent = new Intent(AccountSafeActivity.this, AccountSafeHelpActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.layout_delete) {
                Intent intent = new Intent(AccountSafeActivity.this, AccountSafeDeleteActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acount_safe);

        // 标题栏
        LinearLayout linearBack = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_toolbar_title)).setText(R.string.account_account_safe_centert);


        // 帮助
        findViewById(R.id.layout_help).setOnClickListener(optionClickListener);

        // 删除账号
        findViewById(R.id.layout_delete).setOnClickListener(optionClickListener);
    }
}
