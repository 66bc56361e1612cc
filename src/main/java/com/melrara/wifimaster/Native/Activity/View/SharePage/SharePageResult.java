/*
 * Shows the outcome page after a Wi-Fi share or reclaim request, built from the two integers
 * packed by newInstance. onCreate picks a renderer from the "code" argument and gives it the
 * "type". onCreateView then inflates the layout and lets that renderer fill it, so setResultType
 * always runs before bindView. SubmitResultView only sets texts and logs an event. FailResultView
 * also shows a retry button, takes over the OK button's listener and calls back into the host's
 * goBack or closePage.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.R;

public class SharePageResult extends Fragment implements View.OnClickListener {
    private ResultRenderer renderer;

    /**
     * The values are kept in the argument Bundle so they survive re-creation of the fragment;
     * errCode 0 means success.
     */
    public static SharePageResult newInstance(int errCode, int type) {
        SharePageResult fragment = new SharePageResult();
        Bundle args = new Bundle();
        args.putInt("code", errCode);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Any nonzero code, negative included, selects the failure renderer, which keeps this
        // fragment so its buttons can act on it.
        renderer = args.getInt("code") == 0 ? new SubmitResultView() : new FailResultView(this);
        renderer.setResultType(args.getInt("type"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_sharewifi_result, null);
        // This listener finishes the activity on OK; FailResultView.bindView later replaces it on
        // the same button with its own listener.
        view.findViewById(R.id.btn_pageshare_ok).setOnClickListener(this);
        // Binding comes after the listener setup above, so a renderer that sets its own listener
        // on the OK button overrides this one.
        renderer.bindView(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_pageshare_ok) {
            closePage();
        }
    }

    private void closePage() {
        // Ends the whole hosting activity, not only this page.
        getActivity().finish();
    }

    private void goBack() {
        // Pops the last fragment transaction to return to the previous page, which is what the
        // retry button uses.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    interface ResultRenderer {
        void setResultType(int type);

        void bindView(View view);
    }

    static class SubmitResultView implements ResultRenderer {

        private int type;

        @Override
        public void setResultType(int resultType) {
            type=resultType;
        }

        @Override
        public void bindView(View view) {
            TextView tv = (TextView) view.findViewById(R.id.txt_pageshare_result);
            TextView txFail = (TextView) view.findViewById(R.id.txt_pageshare_fail);
            // Type 0 gives the share texts and event; every other value gives the reclaim ones.
            if(type==0){
                tv.setText("分享申请已经提交");
                txFail.setText("我们会在48小时之内完成您的分享审核。");
                AnalyticsAgent.getInstance().onEvent("apConquerSubmitSuccess");
            }else{
                tv.setText("追回申请已经提交");
                txFail.setText("我们会在48小时之内完成您的追回审核。");
                AnalyticsAgent.getInstance().onEvent("apFindBackSubmitSuccess");
            }
        }
    }

    static class FailResultView implements View.OnClickListener, ResultRenderer {
        private SharePageResult host;
        private ImageView icon;
        private TextView tvResult;
        private TextView tvFail;
        private Button btnOK;
        private Button btnRetry;
        private int type;

        public FailResultView(SharePageResult host) {
            this.host = host;
        }

        @Override
        public void setResultType(int resultType) {
            type=resultType;
        }

        @Override
        public void bindView(View view) {
            initViews(view);
            showFailure();
            // This event is logged on every failure, whatever the type.
            AnalyticsAgent.getInstance().onEvent("apConquerErrorPass");
        }

        private void initViews(View view) {
            icon = (ImageView) view.findViewById(R.id.img_pageshare_result);
            tvResult = (TextView) view.findViewById(R.id.txt_pageshare_result);
            tvFail = (TextView) view.findViewById(R.id.txt_pageshare_fail);
            btnRetry = (Button) view.findViewById(R.id.btn_pageshare_retry);
            btnOK = (Button) view.findViewById(R.id.btn_pageshare_ok);

            btnRetry.setOnClickListener(this);
            btnOK.setOnClickListener(this);
        }

        private void showFailure() {
            icon.setImageResource(R.drawable.share_fail);
            tvResult.setText("密码验证失败");
            tvFail.setText("请确认您输入的密码是正确的，并且离热点足够近。");
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(this);
            btnOK.setText("好的");
        }

        @Override
        public void onClick(View v) {
            // Retry goes back one page; the OK button, or any other view routed here, ends the
            // activity.
            if (v.getId() == R.id.btn_pageshare_retry) {
                host.goBack();
            } else {
                host.closePage();
            }
        }
    }

}
