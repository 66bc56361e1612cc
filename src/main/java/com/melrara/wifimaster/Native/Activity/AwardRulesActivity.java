/*
 * Shows reward rules as web pages in one WebView switched by two tabs. Tapping a tab recolors both
 * labels, sets tabIndex and calls loadRulesPage. loadRulesPage loads the point page for 0 or the
 * check-in page for 1. onCreate starts on tab 0, keeps link navigation inside the WebView, and
 * onDestroy destroys it.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.R;

/**
 * 奖励机制
 */

public class AwardRulesActivity extends BaseActivity {

    /**
     * 0 selects the point page and 1 the check-in page. Any other value makes loadRulesPage load
     * nothing.
     */
    private int tabIndex = 0;
    private TextView pointTab;
    private TextView checkinTab;
    private WebView rulesWebView;
    /**
     * These are built when the instance is constructed, from the host AppConstants.getWebHost
     * returns at that moment.
     */
    private String cashUrl = AppConstants.getWebHost() + "/dist/view/h5_priv_cash.html";
    private String pointUrl = AppConstants.getWebHost() + "/dist/view/h5_priv_point.html";
    private String checkinUrl = AppConstants.getWebHost() + "/dist/view/h5_priv_checkin.html";


    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources go with the activity.
        rulesWebView.destroy();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs each time the screen returns to the foreground, so this event fires again
        // on every return, not only on first open.
        AnalyticsAgent.getInstance().onEvent("awardRulesOpen");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_award_rules);

        // 标题栏
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView itemTextView = (TextView) findViewById(R.id.txt_toolbar_title);
        itemTextView.setText("奖励机制");

        // 奖励机制页面
        tabIndex = 0;

        rulesWebView = (WebView) findViewById(R.id.webView);

        pointTab = (TextView) findViewById(R.id.txt_award_point);
        pointTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen tab turns blue and the other gray. The same pairing is reversed in
                // the check-in handler.
                pointTab.setTextColor(ContextCompat.getColor(AwardRulesActivity.this, R.color.blue));
                checkinTab.setTextColor(ContextCompat.getColor(AwardRulesActivity.this, R.color.text_gray));
                tabIndex = 0;
                loadRulesPage();
            }
        });

        checkinTab = (TextView) findViewById(R.id.txt_award_checkin);
        checkinTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointTab.setTextColor(ContextCompat.getColor(AwardRulesActivity.this, R.color.text_gray));
                checkinTab.setTextColor(ContextCompat.getColor(AwardRulesActivity.this, R.color.blue));
                tabIndex = 1;
                loadRulesPage();
            }
        });

        // Removes these three names from the WebView's JavaScript objects before any page is
        // loaded.
        rulesWebView.removeJavascriptInterface("accessibility");
        rulesWebView.removeJavascriptInterface("accessibilityTraversal");
        rulesWebView.removeJavascriptInterface("searchBoxJavaBridge_");

        // 设置不使用系统自带的浏览器进行加载
        rulesWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link in this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });

        // 开发环境开启chrome　提错
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled exists from API 19, hence the version check. It is
            // static, so it applies to every WebView in the process.
            if (AppConstants.DEBUG) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // 加载奖励机制网页
        loadRulesPage();
    }

    private void loadRulesPage() {
        if (tabIndex == 0) {
            rulesWebView.loadUrl(pointUrl);
        } else if (tabIndex == 1) {
            rulesWebView.loadUrl(checkinUrl);
        }
    }


}
