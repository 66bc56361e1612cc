/*
 * Collects feedback text and contact details and submits them through DataInterface.sendFeedback.
 * A "type" extra chooses the title and hint and travels with the request. A waiting dialog covers
 * the request, and the callback picks a toast by return code, logs an analytics event and closes
 * the dialog. On success the screen closes itself after a delay, through the shared handler that
 * onDestroy clears.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.bluefay.log.Logger;
import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private EditText contentEdit;
    private EditText contactEdit;
    /**
     * Runs the delayed success toast and finish; onDestroy drops its pending posts.
     */
    private Handler handler = new Handler();
    private WaitingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.txt_toolbar_title);

        contentEdit = (EditText) findViewById(R.id.edit_feedback_content);
        contactEdit = (EditText) findViewById(R.id.edit_feedback_contact);

        final String type = getIntent().getStringExtra("type");
        // Type "3" selects the alternate title and hint; any other value, including null, selects
        // the default ones.
        if (TextUtils.equals("3", type)) {
            title.setText(R.string.settings_feedback_title2);
            contentEdit.setHint(R.string.settings_feedback_hint2);
        } else {
            title.setText(R.string.settings_feedback_title);
            contentEdit.setHint(R.string.settings_feedback_hint);
        }

        Button submitBtn = (Button) findViewById(R.id.btn_feedback_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are required, and length is checked untrimmed, so spaces alone count
                // as input.
                if (contentEdit.getText().length() == 0) {
                    ToastUtils.showToast(FeedbackActivity.this, "请输入反馈意见");
                    return;
                }

                if (contactEdit.getText().length() == 0) {
                    ToastUtils.showToast(FeedbackActivity.this, "请输入联系方式");
                    return;
                }

                progressDialog = new WaitingDialog(FeedbackActivity.this, "正在提交");
                progressDialog.show();

                String content = contentEdit.getText().toString();
                String contact = contactEdit.getText().toString();
                // The type extra, possibly null, is sent with the request.
                DataInterface.getInstance(FeedbackActivity.this).sendFeedback(contact, content, type, new Callback() {
                    @Override
                    public void run(int retCode, String retMsg, Object contents) {
                        // Code 1 is success: the thanks toast shows 2000 ms later and the screen
                        // finishes 500 ms after that, 2.5 s after the callback. Code 10 means a
                        // network error. Any other code shows a system error and logs the message.
                        if (retCode == 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(FeedbackActivity.this, "感谢你的反馈");

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                                }
                            }, 2000);
                        } else if (retCode == 10) {
                            ToastUtils.showToast(FeedbackActivity.this, R.string.network_error_retry_later);
                        } else {
                            ToastUtils.showToast(FeedbackActivity.this, R.string.system_error_retry_later);
                            Logger.error(retMsg);
                        }

                        // The analytics event is sent for every return code, with the type as
                        // {"t": type}. If building the JSON fails, val stays null and the event is
                        // still sent.
                        String val = null;
                        try {
                            JSONObject json = new JSONObject();
                            json.put("t", type);
                            val = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AnalyticsAgent.getInstance().onEvent("feedbackSubmitClick", val);

                        // Dismissed in every branch, before the delayed success posts run.
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.getInstance().onEvent("feedbackPageOpen");
    }


    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
