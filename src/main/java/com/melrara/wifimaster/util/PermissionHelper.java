/*
 * Requests Android runtime permissions for a FragmentActivity through RxPermissions, logs each
 * step to AnalyticsAgent, and on denial can show a non-cancelable dialog naming the missing
 * permissions. requestPermissions and requestPermissionsWithCallback both feed
 * requestPermissionsInternal, and only the callback variant enables the dialog. The dialog's
 * confirm button either asks again or opens the app's system settings page. The last dialog is
 * kept in a field so new requests are ignored while it is on screen, and one RxPermissions
 * instance is created on first use and shared by the request, check and message-building code.
 */
package com.melrara.wifimaster.util;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.WelcomeActivity;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import bluefay.app.AlertDialog;

public class PermissionHelper {

    private FragmentActivity activity;
    /**
     * Most recent rationale dialog; requestPermissionsInternal returns early while it is showing,
     * so a second request cannot stack another prompt over it.
     */
    AlertDialog dialog;

    /**
     * Default set used by requestPermissions when it is called with no arguments.
     */
    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Null until getRxPermissions first runs, so read it only through that method.
     */
    RxPermissions rxPermissions;

    public interface PermissionCallback {
        /**
         * Receives true when the combined request is granted; the request itself never calls it on
         * denial.
         */
        void onResult(boolean granted);
    }

    public PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Names only the permissions still denied; with no arguments, or when all of them are already
     * granted, it returns the full default text naming device info, location and storage.
     */
    private String getPermissionTip(String... permissions) {
        String permTip = "WiFi万能钥匙主人版需要您授权" + "\"设备信息\",\"地理位置信息\"" + "和" + "\"存储权限\"" + "才能正常使用相关功能。";
        if (permissions == null || permissions.length == 0) {
            return permTip;
        } else {
            List<String> deniedPerms = new ArrayList<>();
            for (String permission : permissions) {
                if (!getRxPermissions().isGranted(permission)) {
                    deniedPerms.add(permission);
                }
            }
            if (deniedPerms.isEmpty()){
                return permTip;
            }
            StringBuffer deniedPermTip = new StringBuffer();
            deniedPermTip.append("WiFi万能钥匙主人版需要您授权");
            for (int i =0; i< deniedPerms.size();i++){
                String permission = deniedPerms.get(i);
                switch (permission){
                    case Manifest.permission.READ_PHONE_STATE:
                        deniedPermTip.append("\"设备信息\"");
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        deniedPermTip.append("\"地理位置信息\"");
                        break;
                    case Manifest.permission.CAMERA:
                        deniedPermTip.append("\"相机权限\"");
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        deniedPermTip.append("\"存储权限\"");
                        break;
                }
                // Joins the labels: two items become "A和B", and three or more use commas up to the
                // last pair, so A, B, C gives "A,B和C".
                if (deniedPerms.size() == 2){
                    if (i == deniedPerms.size() - 2){
                        deniedPermTip.append("和");
                    }
                } else if (deniedPerms.size() > 2){
                    if (i < deniedPerms.size() - 2){
                        deniedPermTip.append(",");
                    } else if (i == deniedPerms.size() - 2){
                        deniedPermTip.append("和");
                    }
                }
            }
            deniedPermTip.append("才能正常使用相关功能。");
            Log.d("xxxx", "perm tip : " + deniedPermTip.toString());
            return deniedPermTip.toString();
        }
    }

    /**
     * Both buttons dismiss the dialog and log their own event. Confirm goes to handleDenied, while
     * cancel retries the request only when the host is WelcomeActivity; otherwise the flow ends
     * there.
     */
    private void showRationaleDialog(final PermissionCallback callback, final Permission result, final String... permissions) {
        dialog = null;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("温馨提示");
            builder.setMessage(getPermissionTip(permissions));
            builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    trackEvent("hostperms_denied_post", permissions);
                    handleDenied(callback, result, permissions);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    trackEvent("hostperms_denied_nav", permissions);
                    if (activity instanceof WelcomeActivity) {
                        requestPermissionsWithCallback(callback, permissions);
                    }
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        // Skips showing when the activity is finishing or this dialog is already visible.
        if (activity != null && !activity.isFinishing() && !dialog.isShowing()) {
            trackEvent("hostperms_denied_show", permissions);
            dialog.show();
        }
    }

    // 仍可弹出系统授权框时重新请求，否则跳转到应用详情设置页
    private void handleDenied(final PermissionCallback callback, final Permission result, String... permissions) {
        if (result.shouldShowRequestPermissionRationale) {
            requestPermissionsWithCallback(callback, permissions);
        } else {
            if (activity != null) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // API 9 and later open the standard app-details screen for this package, and the
                // older branch targets the legacy settings component directly.
                if (android.os.Build.VERSION.SDK_INT >= 9) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                } else if (android.os.Build.VERSION.SDK_INT <= 8) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
                }
                activity.startActivity(intent);
            }
        }
    }

    private RxPermissions getRxPermissions() {
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(activity);
        }
        return rxPermissions;
    }

    public void requestPermissions(String... permissions) {
        // No callback and no rationale dialog here, so a denial is only recorded in analytics;
        // null or empty input falls back to requiredPermissions.
        requestPermissionsInternal(null, false, permissions == null || permissions.length == 0 ? requiredPermissions : permissions);
    }

    public void requestPermissionsWithCallback(PermissionCallback callback, String... permissions) {
        // Unlike requestPermissions, empty input is not replaced by a default, so the internal
        // call returns at once.
        requestPermissionsInternal(callback, true, permissions);
    }

    public void requestPermissionsInternal(final PermissionCallback callback, final boolean showRationale, final String... permissions) {
        if (permissions == null || permissions.length == 0) return;
        if (dialog != null && dialog.isShowing()) return;
        trackEvent("hostperms_request", permissions);
        // requestEachCombined emits one combined Permission for the whole set, and it is granted
        // only when every requested permission is granted.
        getRxPermissions().requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) {
                Log.d("pppp", "xxxx...granted == " + permission.toString());
                if (permission.granted) {
                    trackEvent("hostperms_granted", permission.name);
                    if (callback != null) callback.onResult(permission.granted);
                } else {
                    // On denial the callback is not invoked here; it can fire only if the dialog
                    // leads to a re-request that is granted.
                    if (showRationale) showRationaleDialog(callback, permission, permissions);
                    trackEvent("hostperms_denied", permission.name);
                }
            }
        });
    }

    public boolean hasPermission(String permission) {
        return getRxPermissions().isGranted(permission);
    }

    /**
     * Joins the names with commas, so {A, B} becomes "A,B" and a single name stays as it is, then
     * sends the result as the event value.
     */
    private void trackEvent(String eventId, String... permissions) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < permissions.length; i++) {
            sb.append(permissions[i]);
            if (i < permissions.length - 1) sb.append(",");
        }
        AnalyticsAgent.getInstance().onEvent(eventId, sb.toString());
    }
}
