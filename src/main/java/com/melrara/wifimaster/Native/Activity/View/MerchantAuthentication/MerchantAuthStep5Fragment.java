/*
 * Final screen of the merchant authentication flow, shown after a successful share. Its view is
 * inflated and bound once, then reused whenever the view is created again. Both the toolbar back
 * button and the complete button finish the host activity, ending the flow rather than returning
 * to the previous step, and they do nothing once the activity is no longer alive.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;

public class MerchantAuthStep5Fragment extends MerchantAuthFragment implements View.OnClickListener {

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_merchant_auth_step5, null);
            bindViews(contentView);
        }
        return contentView;
    }

    private void bindViews(View parent) {
        TextView toolbarTextView = (TextView) parent.findViewById(R.id.txt_toolbar_title);
        parent.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        toolbarTextView.setText("资质认证");

        parent.findViewById(R.id.complete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_toolbar_back:
            case R.id.complete:
                // Unlike step 4, back does not go through MerchantAuthActivity.goBack; the
                // activity is simply finished.
                Activity activity = getActivity();
                if (!AppUtils.isActivityAlive(activity)) {
                    return;
                }
                activity.finish();
                break;
        }
    }
}
