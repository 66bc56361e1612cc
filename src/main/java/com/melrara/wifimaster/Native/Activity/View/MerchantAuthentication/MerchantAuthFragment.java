/*
 * Base for the merchant authentication step screens. It shares three things with its subclasses:
 * the ShopInfo being edited, the inflated root view and one loading dialog. loadMerchantInfo fills
 * merchantInfo from the host MerchantAuthActivity, falling back to a JSON copy kept in private
 * settings. The save and clear methods write that same cache key. postCallback routes results from
 * background work back to the UI thread through the root view, so a subclass must set rootView
 * before calling it.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.bluefay.core.Callback;
import com.elbebex.core.WkSettings;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.util.AppUtils;

import org.json.JSONObject;

public class MerchantAuthFragment extends Fragment {
    private int mode;
    protected View rootView;
    protected ShopInfo merchantInfo;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Posts to rootView's message queue so the callback runs on the UI thread. rootView must
     * already be set, or this throws a NullPointerException.
     */
    protected void postCallback(final Callback callback, final int code, final String msg, final Object result) {
        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.invokeCallback(callback, code, msg, result);
            }
        });
    }

    /**
     * The host activity must be a MerchantAuthActivity, since the result is cast. The cached JSON
     * is read only when the activity has no info or an empty one, and initAuthInfo always gets the
     * last word.
     */
    protected void loadMerchantInfo() {
        MerchantAuthActivity parentActivity = (MerchantAuthActivity) this.getActivity();
        this.merchantInfo = parentActivity.getAuthInfo();

        if (this.merchantInfo == null || this.merchantInfo.isEmpty()) {
            String shopInfoJson = WkSettings.getStringValuePrivate("input_merchant_info_cache", null);
            if (!TextUtils.isEmpty(shopInfoJson)) {
                JSONObject json = AppUtils.toJsonObject(shopInfoJson);
                this.merchantInfo = ShopInfo.fromJson(this.merchantInfo, json);
            }
        }

        this.merchantInfo = parentActivity.initAuthInfo(this.merchantInfo);
    }

    protected void saveMerchantInfoToCache() {
        // merchantInfo must be non-null here; it holds what loadMerchantInfo produced plus any
        // edits made by subclasses.
        WkSettings.setStringValuePrivate("input_merchant_info_cache", this.merchantInfo.toJson().toString());
    }

    protected void clearMerchantInfoCache() {
        WkSettings.setStringValuePrivate("input_merchant_info_cache", null);
    }

    private WaitingDialog loadingDialog;
    /**
     * Reuses one dialog and only updates its message. hideLoading drops the reference, so the next
     * call builds a fresh dialog.
     */
    protected void showLoading(String msg) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new WaitingDialog(this.getActivity(), msg);
        } else {
            this.loadingDialog.setMessage(msg);
        }
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.show();
    }

    protected void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }


}
