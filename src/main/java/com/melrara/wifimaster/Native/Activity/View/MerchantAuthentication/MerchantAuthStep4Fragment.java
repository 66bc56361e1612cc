/*
 * Fourth step of the merchant authentication flow: it shows the merchant's name, lets the user
 * pick a WiFi type, tick the agreement and enter the hotspot password, then shares the hotspot. On
 * submit, validated input goes to shareHotspot, which first removes any saved system configuration
 * for the network; if that fails, a dialog sends the user to the system WiFi settings instead.
 * Otherwise a TaskQueue runs forget, connect and server share in that order. Its final callback
 * hides the loading indicator and either moves the host activity to step 5 or shows a failure
 * toast. merchantInfo is fetched from the host activity when the view is first built, and both the
 * name lookup and the submit path read it.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.elbebex.core.manager.WkWifiManager;
import com.elbebex.core.manager.WkWifiUtils;
import com.elbebex.core.model.WkAccessPoint;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Activity.View.SharePage.TaskQueue;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectWifiTypePopup;
import com.melrara.wifimaster.Native.Activity.WebActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.api.NetApi;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.melrara.wifimaster.util.WifiSettingsNavigator;

public class MerchantAuthStep4Fragment extends MerchantAuthFragment implements View.OnClickListener {

    private View contentView;
    private TextView merchantNameView;
    private TextView wifiTypeView;
    private ViewGroup agreeLayout;
    private ImageView agreeIcon;
    private TextView protocolLinkView;
    /**
     * Whether the agreement box is ticked. It is reset to false every time the view is created,
     * and submit refuses to proceed while it is false.
     */
    private boolean agreed;
    private EditText passwordInput;
    /**
     * Created on the first tap of the WiFi type row and reused after that. It is given this
     * fragment as its click listener, so its two buttons arrive in onClick.
     */
    private SelectWifiTypePopup wifiTypePopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so inflation, the merchantInfo lookup
        // and view binding happen only once per fragment instance. The agreement state below is
        // still reset on every call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_merchant_auth_step4, null);
            merchantInfo = ((MerchantAuthActivity) getActivity()).getOrCreateAuthInfo();
            bindViews(contentView);
        }
        agreed = false;
        updateAgreeIcon();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Hides any loading indicator still showing from a pending share, so it does not outlive
        // the view.
        hideLoading();
        super.onDestroyView();
    }

    private void bindViews(View parent) {
        TextView toolbarTextView = (TextView) parent.findViewById(R.id.txt_toolbar_title);
        parent.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        toolbarTextView.setText("资质认证");

        parent.findViewById(R.id.changeWifi).setOnClickListener(this);
        merchantNameView = ((TextView) parent.findViewById(R.id.merchant_name));
        // getWifiName reads merchantInfo, so merchantInfo must already be set when binding runs,
        // as onCreateView ensures.
        merchantNameView.setText(getWifiName());
        passwordInput = (EditText) parent.findViewById(R.id.wifiPassword);

        agreeLayout = (ViewGroup) parent.findViewById(R.id.agreeProtocolLayout);
        agreeLayout.setOnClickListener(this);
        agreeIcon = (ImageView) agreeLayout.findViewById(R.id.agreeProtocol);
        protocolLinkView = (TextView) parent.findViewById(R.id.protocolLinkText);
        // The agreement label is built as plain text around a clickable, tinted span.
        // LinkMovementMethod is required for taps on the ClickableSpan to be delivered.
        protocolLinkView.setText("同意《");
        protocolLinkView.append(createProtocolLink());
        protocolLinkView.append("》");
        protocolLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        View wifiTypeLayout = parent.findViewById(R.id.select_wifi_type);
        wifiTypeLayout.setOnClickListener(this);
        wifiTypeView = (TextView) wifiTypeLayout.findViewById(R.id.merchant_wifi_type);

        parent.findViewById(R.id.save_to_cache).setOnClickListener(this);
        parent.findViewById(R.id.submit).setOnClickListener(this);
    }

    /**
     * Builds the agreement title as a span that is both clickable and coloured over its whole
     * length. A tap opens WebActivity with the title and page address passed as extras.
     */
    private SpannableString createProtocolLink() {
        final SpannableString spannable = new SpannableString("商户入驻电子协议");
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Uses the fragment's activity as it is at tap time, both as the Intent context
                // and to start it.
                Activity activity = getActivity();
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra(AppConstants.EXTRA_WEB_TITLE, "商户入驻电子协议");
                intent.putExtra(AppConstants.EXTRA_WEB_URL, "https://agreement.example/app_h5/agreement/master/cooperation.html");
                activity.startActivity(intent);
            }
        }, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xffa0a0aa), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Picks the label shown as the merchant name, in order of preference: a non-empty shop name,
     * then the SSID, then the BSSID of the stored WiFi info. It returns null when merchantInfo or
     * its WiFi info is missing, or when all three are empty. For example, an empty shop name with
     * SSID "Cafe" yields "Cafe".
     */
    private String getWifiName() {
        if (merchantInfo == null) {
            return null;
        }
        String shopName = merchantInfo.getShopName();
        if (!TextUtils.isEmpty(shopName)) {
            return shopName;
        }
        TWifiInfo info = merchantInfo.getWifiInfo();
        if (info == null) {
            return null;
        }
        if (!TextUtils.isEmpty(info.ssid)) {
            return info.ssid;
        }
        if (!TextUtils.isEmpty(info.bssid)) {
            return info.bssid;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_toolbar_back:
            // Changing WiFi is handled the same as the toolbar back button. The host activity's
            // goBack is used when it is a MerchantAuthActivity; otherwise the activity is
            // finished. Nothing happens once the activity is no longer alive.
            case R.id.changeWifi: {
                Activity activity = getActivity();
                if (!AppUtils.isActivityAlive(activity)) {
                    return;
                }
                if (activity instanceof MerchantAuthActivity) {
                    ((MerchantAuthActivity) activity).goBack();
                } else {
                    activity.finish();
                }
            }
            break;

            case R.id.agreeProtocolLayout:
                agreed = !agreed;
                updateAgreeIcon();
                break;

            case R.id.select_wifi_type:
                if (wifiTypePopup == null) {
                    wifiTypePopup = new SelectWifiTypePopup(getActivity(), this);
                }
                wifiTypePopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                break;

            // This case and the next come from the type popup's buttons. Each one closes the popup
            // and shows the chosen type's label.
            case R.id.btn_personal_wifi:
                if (wifiTypePopup != null) {
                    wifiTypePopup.dismiss();
                }
                wifiTypeView.setText(R.string.sp_psd_mode_per);
                break;

            case R.id.btn_business_wifi:
                if (wifiTypePopup != null) {
                    wifiTypePopup.dismiss();
                }
                wifiTypeView.setText(R.string.sp_psd_mode_busi);
                break;

            case R.id.save_to_cache:
                break;

            case R.id.submit: {
                // Checks run in order and stop at the first failure with a toast: agreement
                // ticked, password non-empty after trimming, then password length.
                if (!agreed) {
                    ToastUtils.showToast(v.getContext(), "请先同意协议");
                    return;
                }
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(v.getContext(), "请输入热点密码");
                    return;
                }
                // 8 to 63 characters is the WPA passphrase length range. The check uses the
                // trimmed text, so " abcdefg " counts as 7 and is rejected, while "abcdefgh"
                // passes.
                if (password.length() < 8 || password.length() > 63) {
                    ToastUtils.showToast(v.getContext(), "WiFi密码最少为8位,最长为63位");
                    return;
                }
                // The loading indicator shown here is hidden either by shareHotspot's early return
                // or by the queue's final callback.
                showLoading("分享中…");
                shareHotspot(getActivity(), merchantInfo.getWifiInfo(), password, merchantInfo.getShopId());
            }
            break;
        }
    }

    private void updateAgreeIcon() {
        if (agreed) {
            agreeIcon.setImageResource(R.drawable.icon_merchant_authentication_checked);
        } else {
            agreeIcon.setImageResource(R.drawable.icon_merchant_authentication_unchecked);
        }
    }

    /**
     * Copies only signal strength, BSSID, SSID and security type into the access point that is
     * used for both the system WiFi calls and the server request.
     */
    private WkAccessPoint buildAccessPoint(TWifiInfo info) {
        WkAccessPoint point = new WkAccessPoint();
        point.setRssi(info.rssi);
        point.setBssid(info.bssid);
        point.setSsid(info.ssid);
        point.setSecurity(info.security);
        return point;
    }

    /**
     * Removing the saved configuration is done synchronously, before the queue is built. When
     * removal reports failure, the loading indicator is hidden and the settings dialog is shown
     * instead of starting any step.
     */
    private void shareHotspot(final Context context, final TWifiInfo info, final String password, final int shopId) {
        final WkAccessPoint point = buildAccessPoint(info);
        boolean removed = removeSavedNetwork(context, point);
        if (!removed) {
            hideLoading();
            showSystemWifiDialog(context, info);
            return;
        }
        final TaskQueue queue = new TaskQueue();
        // The three steps are queued in order: forget the network, connect with the entered
        // password, then report the share to the server. Each step reports through a callback
        // obtained from the queue.
        queue.enqueue(new Runnable() {
            @Override
            public void run() {
                forgetNetwork(context, point, queue.createCallback());
            }
        }).enqueue(new Runnable() {
            @Override
            public void run() {
                connectNetwork(context, point, password, queue.createCallback());
            }
        });
        queue.enqueue(new Runnable() {
            @Override
            public void run() {
                shareHotspotOnServer(context, point.getSSID(), point.getBSSID(), password, shopId, queue.createCallback());
            }
        }).setCallback(new Callback() {
            @Override
            public void run(int code, String message, Object object) {
                // Code 1 advances the host to step 5, and code 3 ends silently. Any other code
                // shows a toast chosen by message: a generic text when the message is empty, and
                // the message appended when it is not one of the three known values.
                hideLoading();
                if (code == 1) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MerchantAuthActivity) {
                        ((MerchantAuthActivity) activity).showStep5();
                    }
                } else if (code != 3) {
                    if (TextUtils.isEmpty(message)) {
                        ToastUtils.showToast("分享热点失败");
                    } else if ("ERRORPWD".equals(message)) {
                        ToastUtils.showToast("WiFi密码错误，请重新输入");
                    } else if ("BLOCKED".equals(message)) {
                        ToastUtils.showToast("WiFi连接错误，请重试");
                    } else if ("FAILED".equals(message)) {
                        ToastUtils.showToast("WiFi连接失败，请重试");
                    } else {
                        ToastUtils.showToast("分享热点失败:" + message);
                    }
                }
            }
        }).runNext();
    }

    /**
     * Returns whether the flow may continue, and having no saved configuration counts as success.
     * After a successful removal, on API 26 and later the saveConfiguration result is ignored and
     * true is returned; below that, its result is returned. A failed removal returns true only
     * below API 23, so on API 23 or later it sends shareHotspot to the settings dialog.
     */
    private boolean removeSavedNetwork(Context context, WkAccessPoint point) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = WkWifiUtils.getLocalWifiConfig(context, point);
        if (config == null) {
            return true;
        }
        boolean removed = wifiManager.removeNetwork(config.networkId);
        if (removed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wifiManager.saveConfiguration();
                return true;
            } else {
                return wifiManager.saveConfiguration();
            }
        } else {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        }
    }

    /**
     * Asks WkWifiManager to forget the saved configuration and passes it the step callback. When
     * no configuration with a positive network id is found, it reports code 1 at once. An
     * exception from the lookup or the call reports code 0 with the exception message.
     */
    private void forgetNetwork(Context context, WkAccessPoint point, Callback callback) {
        try {
            WkWifiManager wifiManager = new WkWifiManager(context);
            WifiConfiguration config = WkWifiUtils.getLocalWifiConfig(context, point);
            if (config != null && config.networkId > 0) {
                wifiManager.forget(config, callback, 30000L);
            } else {
                callback.run(1, null, null);
            }
        } catch (Exception e) {
            callback.run(0, e.getMessage(), null);
        }
    }

    /**
     * Hands the connection attempt and the step callback to WkWifiManager. Only an exception
     * thrown while starting the attempt is reported here, as code 0 with its message.
     */
    private void connectNetwork(Context context, WkAccessPoint point, String password, Callback callback) {
        try {
            WkWifiManager wifiManager = new WkWifiManager(context);
            wifiManager.connect(point, password, callback, 30000L);
        } catch (Exception e) {
            callback.run(0, e.getMessage(), null);
        }
    }

    /**
     * Runs the network request off the calling thread, so the step callback is invoked from that
     * background thread.
     */
    private void shareHotspotOnServer(final Context context, final String ssid, final String bssid, final String password, final int shopId, final Callback callback) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                NetApi netApi = NetApi.getInstance(context);
                TaskState taskState = netApi.requestHotSpotShare(true, 2, ssid, bssid, password, shopId);
                // Success requires both a returned state and isSuccess. Otherwise code 0 is
                // reported with the server message, or with null when there is no state, which
                // shows the generic failure text.
                if (taskState != null && taskState.isSuccess()) {
                    callback.run(1, null, null);
                } else {
                    callback.run(0, taskState != null ? taskState.message : null, null);
                }
            }
        });
    }

    /**
     * Shown when the saved network could not be removed. The message names the Android release and
     * the SSID. The negative button only closes the dialog, and the positive button opens the
     * system WiFi settings through WifiSettingsNavigator.
     */
    public void showSystemWifiDialog(final Context context, TWifiInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("提示")
                .setMessage("你系统版本是" + Build.VERSION.RELEASE + ",需要你前往 系统设置 > WLAN > 取消保存或删除" + info.ssid + "网络后，再进行分享申请");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("前往系统WiFi列表", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WifiSettingsNavigator.openWifiSettings(context);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
