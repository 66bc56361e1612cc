/*
 * Shows the outcome of a hotspot share or recovery request and lets the user move on. onCreate
 * reads the ApRecord and either forwards it to the editor or sets the result layout. For the
 * result layout, createPresenter picks one of two ResultViewer implementations by status, and
 * attach looks up its views from the activity. bindViews then sets the toolbar title and the ssid
 * and bssid lines. Each presenter keeps the activity reference so it can finish the screen or
 * start the next one.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;

/**
 * Shows the result page for the ApRecord passed as the "data" extra; status picks the presenter and
 * claimType 2 switches to the recovery wording.
 */
public class AuditStatActivity extends BaseActivity {

    /**
     * Back only finishes, matching the toolbar back control.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null when the intent has no extras, so a missing "data" extra ends in
        // a NullPointerException here or on the status read.
        ApRecord info = (ApRecord) getIntent().getExtras().getSerializable("data");
        // status 2 skips this screen entirely: the editor opens and this activity finishes before
        // any layout is set.
        if (info.status == 2) {
            openEditor(info);
            finish();
            return;
        }

        setContentView(R.layout.activity_audit_result);
        // auditInfo must be set before createPresenter, which reads its status. attach must come
        // after setContentView because the presenters look up views in this layout.
        auditInfo = info;
        presenter = createPresenter();
        presenter.attach(this);
        bindViews();
    }

    private void bindViews() {
        findViewById(R.id.layout_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.txt_toolbar_title);
        textView.setVisibility(View.VISIBLE);
        // Values 1 and 3 both show the pending title; 4 and 5 show recovery wording when claimType
        // is 2, otherwise share wording. Other values keep the layout's title text.
        switch (auditInfo.status) {
            // 待审核
            case 3:
                textView.setText("等待审核");
                break;
            case 4:
            case 5:
                textView.setText(auditInfo.claimType == 2 ? "热点追回" : "分享热点");
                break;
            case 1:
                textView.setText("等待审核");
                break;
            default:
                break;
        }

        ((TextView) findViewById(R.id.pageaudit_result_wifi_name)).setText(auditInfo.ssid);
        ((TextView) findViewById(R.id.pageaudit_result_wifi_mac)).setText(auditInfo.bssid);
    }

    /**
     * Passes the same record on, under the same "data" key, to POIEditorActivity.
     */
    void openEditor(ApRecord info) {
        Intent intent = new Intent(this, POIEditorActivity.class);
        intent.putExtra("data", info);
        startActivity(intent);
    }

    /**
     * Only status 1, 3, 4 and 5 are expected here; 2 is handled in onCreate, and any other value
     * throws.
     */
    ResultViewer createPresenter() {
        switch (auditInfo.status) {
            case 1:
            case 3:
            case 5:
                // The record's status goes in as the rssi parameter and claimType as channel.
                // buildInfo reads them in that role.
                return new ShareResultView(auditInfo.status, auditInfo.claimType);
            case 4:
                return new PageShareResultView(auditInfo);
        }
        throw new RuntimeException("can't reach here");
    }

    private ResultViewer presenter;
    private ApRecord auditInfo;

    /**
     * Plain holder filled by buildInfo. Fields stay 0 or null when no case matches.
     */
    static class ResultInfo {
        public int iconRes;
        public String title;
        public String subtitle;
    }

    /**
     * Used for status 4; offers one button to edit the hotspot and one to leave.
     */
    static class PageShareResultView implements View.OnClickListener, ResultViewer {
        private Activity activity;
        private ApRecord info;

        /**
         * Views are only looked up in attach, so attach must run after the activity's layout is
         * set.
         */
        public PageShareResultView(ApRecord info) {
            this.info = info;
        }

        @Override
        public void attach(Activity activity) {
            this.activity = activity;
            // Both buttons share this object as listener, and onClick tells them apart by view id.
            activity.findViewById(R.id.btn_pageshare_setting).setOnClickListener(this);
            activity.findViewById(R.id.btn_pageshare_continue).setOnClickListener(this);

            TextView title = (TextView) activity.findViewById(R.id.txt_pageshare_result);

            Button edit = (Button) activity.findViewById(R.id.btn_pageshare_setting);
            if (info.claimType == 2) {
                title.setText("热点追回成功");
                edit.setText("设置新追回的热点");
            } else {
                title.setText("热点分享成功");
                edit.setText("设置新分享的热点");
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_pageshare_setting) {
                openEditAP();
            } else if (view.getId() == R.id.btn_pageshare_continue) {
                closeActivity();
            }
        }

        /**
         * The result screen stays open beneath the editor, and the record is passed as a TWifiInfo
         * under EXTRA_WIFI_INFO.
         */
        private void openEditAP() {
            Intent intent = new Intent(activity, EditAPInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, toWifiInfo(info));
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }

        private void closeActivity() {
            activity.finish();
        }

        /**
         * Only the id (the record's mac), ssid and bssid (the record's password) are carried over
         * to the editor; other TWifiInfo fields keep their defaults.
         */
        private TWifiInfo toWifiInfo(ApRecord info) {
            TWifiInfo twifiInfo = new TWifiInfo();
            twifiInfo.apId = info.apId;
            twifiInfo.ssid = info.ssid;
            twifiInfo.bssid = info.bssid;

            return twifiInfo;
        }
    }

    interface ResultViewer {
        void attach(Activity activity);
    }

    /**
     * Used for status 1, 3 and 5; hides the settings button and shows a fixed icon, title and
     * subtitle. The continue button closes the screen.
     */
    static class ShareResultView implements View.OnClickListener, ResultViewer {
        private ImageView icon;
        private TextView titleView;
        private TextView subtitleView;
        private Button continueButton;

        private Activity activity;
        private ResultInfo info;

        /**
         * The texts are built here, before attach, so they are ready when showResult runs.
         */
        public ShareResultView(int rssi, int channel) {
            info = buildInfo(rssi, channel);
        }

        @Override
        public void attach(Activity activity) {
            this.activity = activity;

            bindViews(activity);

            showResult();
        }

        private void bindViews(Activity activity) {
            icon = (ImageView) activity.findViewById(R.id.img_pageshare_result);
            titleView = (TextView) activity.findViewById(R.id.txt_pageshare_result);
            subtitleView = (TextView) activity.findViewById(R.id.txt_pageshare_fail);

            // Hiding the settings button leaves continue as the only action.
            activity.findViewById(R.id.btn_pageshare_setting).setVisibility(View.GONE);

            continueButton = (Button) activity.findViewById(R.id.btn_pageshare_continue);
            continueButton.setOnClickListener(this);
        }

        private void showResult() {
            icon.setImageResource(info.iconRes);
            titleView.setText(info.title);
            subtitleView.setText(info.subtitle);
        }

        @Override
        public void onClick(View view) {
            finishActivity();
        }

        private void finishActivity() {
            activity.finish();
        }

        /**
         * claimType 2 selects the recovery texts, and any other claimType the share texts. status
         * 1 and 3 use the uploaded icon, and 5 the failure icon. For example, rssi 5 with channel
         * 2 gives share_fail with the recovery-failed title.
         */
        private ResultInfo buildInfo(int rssi, int channel){
            ResultInfo info = new ResultInfo();
            if (channel == 2) {
                switch (rssi) {
                    case 1:
                        info.iconRes = R.drawable.logo_uploaded;
                        info.title = "追回申请已提交成功";
                        info.subtitle = "我们会在48小时内完成您的审核";
                        break;
                    case 3:
                        info.iconRes = R.drawable.logo_uploaded;
                        info.title = "补充资料已经提交成功";
                        info.subtitle = "我们会在48小时内完成您的审核";
                        break;
                    case 5:
                        info.iconRes = R.drawable.share_fail;
                        info.title = "热点追回失败";
                        info.subtitle = "您提交的申请无法证明您对热点的所有";
                        break;
                    default:
                        break;
                }
            } else {
                switch (rssi) {
                    case 1:
                        info.iconRes = R.drawable.logo_uploaded;
                        info.title = "分享申请已提交成功";
                        info.subtitle = "我们会在48小时内完成您的分享审核";
                        break;
                    case 3:
                        info.iconRes = R.drawable.logo_uploaded;
                        info.title = "补充资料已经提交成功";
                        info.subtitle = "我们会在48小时内完成您的分享审核";
                        break;
                    case 5:
                        info.iconRes = R.drawable.share_fail;
                        info.title = "热点分享失败";
                        info.subtitle = "您提交的申请无法证明您对热点的所有";
                        break;
                    default:
                        break;
                }
            }

            return info;
        }
    }


}
