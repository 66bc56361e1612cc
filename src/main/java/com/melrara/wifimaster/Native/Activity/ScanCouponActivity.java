/*
 * Transparent screen that asks for the camera permission, launches this app's QR capture screen
 * for a result, and sends the scanned code to DataInterface.queryShopByCode on a background thread
 * while a waiting dialog is shown. It then toasts the outcome and finishes. The handler field is
 * shared between that thread and onDestroy, which clears it and sets it to null.
 */
package com.melrara.wifimaster.Native.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

/**
 *
 * Uses：透明的扫码、使用电子优惠券
 *
 */

public class ScanCouponActivity extends FragmentActivity {
    private PermissionHelper permissionRequester;
    private Handler handler;
    private WaitingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        permissionRequester = new PermissionHelper(this);
        permissionRequester.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted){
                    // setPackage limits the action to this app's own capture activity.
                    Intent intent = new Intent("wifi.intent.action.QR_CAPTURE");
                    intent.setPackage(getPackageName());
                    intent.putExtra("FOR_RESULT", true);
                    // Request code 1000 is the one onActivityResult checks before reading the
                    // scanned code.
                    startActivityForResult(intent, 1000);
                }else{
                    finish();
                }
            }
        }, new String[]{Manifest.permission.CAMERA});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled scan, closes this screen; the check comes
        // before requestCode, so data is never read on that path.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == 1000) {
            // The scanned text is passed on unchanged, including when the extra is absent.
            String code = data.getStringExtra("QR_CODE");
            queryCoupon(code);
        }
    }

    private void queryCoupon(final String code) {
        showLoading("处理中…");
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                long st = System.currentTimeMillis();
                final TaskState result = DataInterface.getInstance(ScanCouponActivity.this).queryShopByCode(code);
                long et = System.currentTimeMillis();
                // 保证加载框至少显示1秒
                if (et - st < 1000) {
                    try {
                        // For example, a query taking 300 ms leaves a 700 ms sleep; one taking
                        // 1200 ms skips the sleep.
                        Thread.sleep(1000 - (et - st));
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the result is still posted.
                        e.printStackTrace();
                    }
                }
                // Read into a local once, so the null check and the post use the same reference
                // even if onDestroy sets the field to null meanwhile.
                Handler handler = ScanCouponActivity.this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A post that slipped in after onDestroy shows nothing.
                            if (isDestroyed()) {
                                return;
                            }
                            hideLoading();
                            if (result.isSuccess()) {
                                ToastUtils.showToast("使用优惠券成功~");
                            }else {
                                if (TextUtils.isEmpty(result.message)) {
                                    ToastUtils.showToast("处理失败~");
                                }else {
                                    ToastUtils.showToast(result.message);
                                }
                            }
                            // Finishes after every outcome, success or failure.
                            finish();
                        }
                    });
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Pending posts are removed before the field is set to null, which tells the background
        // thread not to post.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    public void showLoading(String message) {
        // The dialog is created once with the first message; later calls reuse it and their
        // message argument has no effect.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this, message);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }
}
