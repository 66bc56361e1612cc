/*
 * Runs the hotspot sharing flow in one fragment container, swapping between a hotspot list page, a
 * password input page and a result page. onCreate reads the launch intent into a ShareState
 * holder, then initToolbar uses it to pick the first page, and the public show methods swap pages
 * after that. When launched to return a result, the first hotspot given to showInputPage is handed
 * back to the caller and the activity closes. Back presses and root layout changes go to the input
 * page while it is showing.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageInputPSD;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageResult;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageWifiList;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;

/**
 * 分享wifi Activity
 */
public class ShareWifiActivity extends BaseCompatActivity implements View.OnLayoutChangeListener {
    private TextView titleView;
    /**
     * Launch options, filled once by readIntent and read later by initToolbar and showInputPage.
     */
    private ShareState shareState;
    private int wifiMode = 0;

    private View rootView;

    @Override
    public void onBackPressed() {
        // System back uses the same goBack as the toolbar back button, so the input page is asked
        // first.
        goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Root layout changes reach onLayoutChange, which passes them on only while the input page
        // is the current fragment.
        rootView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_wifi);
        rootView = findViewById(R.id.share_root);
        wifiMode = AppUtils.getWifiMode(this);
        // Order matters: shareState must exist before readIntent writes into it, and initToolbar
        // must run after readIntent because it picks the first page from that state.
        shareState = new ShareState(this);
        readIntent();
        initToolbar();
    }

    private void readIntent() {
        Intent intent = getIntent();
        boolean isReturnResult = intent.getBooleanExtra(AppConstants.EXTRA_RETURN_RESULT, false);
        // In return-result mode the other extras are not read, so hasWifiInfo stays false and
        // initToolbar opens the list page first.
        if (isReturnResult) {
            shareState.returnResult = true;
        } else {
            boolean hasWifiInfo = intent.getBooleanExtra(AppConstants.EXTRA_HAS_WIFI_INFO, false);
            boolean isFindBack = intent.getBooleanExtra(AppConstants.EXTRA_FIND_BACK, false);
            TWifiInfo wifiInfo = (TWifiInfo) intent.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
            shareState.hasWifiInfo = hasWifiInfo;
            shareState.isFindBack = isFindBack;
            shareState.setWifiInfo(wifiInfo);
        }
    }

    private void initToolbar() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        titleView = (TextView) findViewById(R.id.txt_toolbar_title);
        titleView.setText("个人热点分享");

        // With a hotspot already given, the input page opens at once, as type 1 for find-back or
        // type 0 for sharing; otherwise the user starts from the list.
        if (shareState.hasWifiInfo) {
            showInputPage(shareState.getWifiInfo(), shareState.isFindBack ? 1 : 0);
        } else {
            showWifiList();
        }

        // This sets the final title and logs the open event, overriding the title that
        // showInputPage set just above.
        if (shareState.isFindBack) {
            AnalyticsAgent.getInstance().onEvent("apFindBackOpen");
            titleView.setText("热点追回");
        } else {
            AnalyticsAgent.getInstance().onEvent("apConquerOpen");
            titleView.setText("个人热点分享");
        }

    }

    public void showInputPage(TWifiInfo wifiInfo, int type) {
        // The caller only wants the chosen hotspot handed back
        if (shareState.returnResult) {
            Intent intent = getIntent();
            intent.putExtra(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Type 0 shows the sharing title and type 1 the find-back title; any other type keeps the
        // current title.
        if (type == 0) {
            titleView.setText("个人热点分享");
        } else {
            if (type == 1) {
                titleView.setText("热点追回");
            }
        }
        SharePageInputPSD pageInputPSD = SharePageInputPSD.newInstance(wifiInfo, type);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, pageInputPSD).commit();
    }

    public void showResultPage(int result, int type) {
        SharePageResult pageResult = SharePageResult.newInstance(result, type);
        // The result page is pushed on the back stack, but back presses still go through goBack,
        // which closes the activity while this page is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, pageResult).addToBackStack(null).commit();
    }

    public void showWifiList() {
        AnalyticsAgent.getInstance().onEvent("apConquerListOpen");
        SharePageWifiList pageWifiList = SharePageWifiList.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, pageWifiList).commit();
    }

    public void goBack() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // On the input page, that page decides what back means; on the list or result page the
        // activity closes.
        if (fragment instanceof SharePageInputPSD) {
            ((SharePageInputPSD) fragment).goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (fragment instanceof SharePageInputPSD) {
            ((SharePageInputPSD) fragment).handleLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    /**
     * A mutable holder shared by the activity's methods; its fields are set before initToolbar
     * reads them.
     */
    static class ShareState {
        public boolean hasWifiInfo = false;
        public boolean pending = false;
        public boolean isFindBack;
        public boolean returnResult = false;
        private TWifiInfo wifiInfo;
        private ShareWifiActivity owner;

        public ShareState(ShareWifiActivity activity) {
            owner = activity;
        }

        public void setWifiInfo(TWifiInfo wifiInfo) {
            this.wifiInfo = wifiInfo;
        }

        public TWifiInfo getWifiInfo() {
            return wifiInfo;
        }
    }
}
