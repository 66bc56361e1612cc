/*
 * Drives the share or traceback flow for one Wi-Fi network from the password page. submit() shows
 * a progress hint, gets a request token on a worker thread or reuses a cached one, and then
 * startTasks() builds a TaskQueue on the UI thread that forgets the saved network, reconnects with
 * the new password, uploads each non-empty first, second and third image, and finally submits the
 * share info. Each step is handed a callback from taskChain.createCallback(); uploaded URLs go
 * into the queue's params keyed by local path and are read back when the info is submitted. The
 * queue's final callback reaches onTaskFinished, which hides progress and shows a result or a
 * toast. setWifiInfo must run before submit, because both the hint and the access point come from
 * it.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.bluefay.core.Callback;
import com.bluefay.log.Logger;
import com.elbebex.core.manager.WkWifiManager;
import com.elbebex.core.manager.WkWifiUtils;
import com.elbebex.core.model.WkAccessPoint;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

/**
 * Presenter层
 */
public class SharePagePresenter {

    // mode为0时是分享请求, 非0时是追回请求
    public int mode;

    // 以下字段作为上传结果表的键
    public String headImagePath;
    public String secondImagePath;
    public String firstImagePath;
    public String extraImagePath;
    public String backupImagePath;
    public String thirdImagePath;

    /**
     * Null until setWifiInfo runs; passed to every showProgress and hideProgress call.
     */
    private ShareHint hint;
    private TWifiInfo wifiInfo;
    private boolean finished;
    /**
     * Written on worker threads and cleared at the start of every upload and submit step, so a
     * retry after any of those steps requests a new token, while a retry after an earlier failure
     * reuses the old one.
     */
    private String resultToken;
    /**
     * Recreated on each startTasks call; the step runnables and worker threads read this field
     * when they run, not when they are enqueued.
     */
    private TaskQueue taskChain;
    private SharePageInputPSD inputView;
    private Context appContext;
    private Context activityContext;

    /**
     * inputView must already have an activity, since getActivity() is dereferenced here.
     */
    public SharePagePresenter(SharePageInputPSD inputView) {
        super();
        this.inputView = inputView;
        this.appContext = inputView.getActivity().getApplicationContext();
        this.activityContext = inputView.getActivity().getApplicationContext();
    }

    public void setWifiInfo(TWifiInfo wifiInfo, int mode) {
        this.wifiInfo = wifiInfo;
        this.mode = mode;
        // choose the hint texts according to mode
        if (mode == 0) {
            hint = ShareHint.createShareHint();
        } else {
            hint = ShareHint.createTracebackHint();
        }
    }

    /**
     * The progress hint and remark are set on the caller's thread before any network work. Each
     * background branch posts only if the activity exists and is not finishing; otherwise nothing
     * is posted and progress stays shown.
     */
    public void submit(final String password, String remark, final SharePageInfo shareInfo) {
        inputView.showProgress(hint);
        shareInfo.remark = remark;
        // toAccessPoint dereferences wifiInfo, so calling submit before setWifiInfo throws here.
        final WkAccessPoint point = toAccessPoint(wifiInfo);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A token kept from an earlier attempt skips both the connectivity check and the
                // token request.
                if (!TextUtils.isEmpty(resultToken)) {
                    if (inputView.getActivity() != null && !inputView.getActivity().isFinishing()) {
                        inputView.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startTasks(point, password, resultToken, shareInfo);
                            }
                        });
                    }
                    return;
                }
                if (!AppUtils.isNetworkConnected(appContext)) {
                    if (inputView.getActivity() != null && !inputView.getActivity().isFinishing()) {
                        inputView.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(appContext,
                                        "\u672a\u8054\u7f51\u65f6\u65e0\u6cd5\u5206\u4eab\u70ed\u70b9\uff0c\u8bf7\u4fdd\u8bc1\u60a8\u5f53\u524d\u8fde\u63a5\u4e86\u7f51\u7edc");
                                inputView.hideProgress(hint);
                            }
                        });
                    }
                    return;
                }
                // A blocking network call, hence on the worker thread; a null or empty token is
                // turned into a failure toast by startTasks.
                resultToken = DataInterface.getInstance(appContext).getRequestToken(wifiInfo, password);
                if (inputView.getActivity() != null && !inputView.getActivity().isFinishing()) {
                    inputView.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startTasks(point, password, resultToken, shareInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the UI thread. With a token present and only firstImagePath set, the queue holds
     * four steps: forget, connect, upload first, submit; in general it holds three to six.
     */
    private void startTasks(final WkAccessPoint point, final String password, final String shareCode,
                            final SharePageInfo shareInfo) {
        if (TextUtils.isEmpty(shareCode)) {
            inputView.hideProgress(hint);
            ToastUtils.showToast(appContext, "\u8bf7\u6c42\u8bf7\u6c42\u7801\u5931\u8d25");
            return;
        }
        // When the saved config cannot be removed, the chain is not started and the user is sent
        // to the system Wi-Fi dialog.
        if (!removeLocalConfig(point)) {
            inputView.hideProgress(hint);
            inputView.showSystemWifiDialog(wifiInfo);
            return;
        }
        taskChain = new TaskQueue();
        taskChain.enqueue(new Runnable() {
            @Override
            public void run() {
                forgetNetwork(point, taskChain.createCallback());
            }
        }).enqueue(new Runnable() {
            @Override
            public void run() {
                connectNetwork(point, password, taskChain.createCallback());
            }
        });
        // Only these three paths get an upload step, each skipped when null or empty.
        if (!TextUtils.isEmpty(firstImagePath)) {
            taskChain.enqueue(new Runnable() {
                @Override
                public void run() {
                    uploadImage(firstImagePath, taskChain.createCallback());
                }
            });
        }
        if (!TextUtils.isEmpty(secondImagePath)) {
            taskChain.enqueue(new Runnable() {
                @Override
                public void run() {
                    uploadImage(secondImagePath, taskChain.createCallback());
                }
            });
        }
        if (!TextUtils.isEmpty(thirdImagePath)) {
            taskChain.enqueue(new Runnable() {
                @Override
                public void run() {
                    uploadImage(thirdImagePath, taskChain.createCallback());
                }
            });
        }
        taskChain.enqueue(new Runnable() {
            @Override
            public void run() {
                submitShareInfo(password, shareCode, taskChain.createCallback(), shareInfo);
            }
        }).setCallback(new Callback() {
            @Override
            public void run(int code, String message, Object result) {
                onTaskFinished(code, message, result);
            }
        }).runNext();
    }

    /**
     * Reports 1 when there is no saved config with a networkId of 0 or above to forget. Reports 0 with
     * the exception message on error. The forget call gets a 30 s limit.
     */
    private void forgetNetwork(WkAccessPoint point, Callback callback) {
        try {
            WkWifiManager manager = new WkWifiManager(appContext);
            WifiConfiguration localWifiConfig = WkWifiUtils.getLocalWifiConfig(appContext, point);
            if (localWifiConfig != null && localWifiConfig.networkId >= 0) {
                manager.forget(localWifiConfig, callback, 30000L);
            } else {
                callback.run(1, null, null);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously become a code-0 result, so the chain still gets an
            // outcome.
            callback.run(0, e.getMessage(), null);
        }
    }

    /**
     * Uses the password the user typed, with a 30000 ms limit; a synchronous exception becomes a
     * code-0 result with its message, as in forgetNetwork.
     */
    private void connectNetwork(WkAccessPoint point, String password, Callback callback) {
        try {
            new WkWifiManager(appContext).connect(point, password, callback, 30000L);
        } catch (Exception e) {
            callback.run(0, e.getMessage(), null);
        }
    }

    /**
     * Waits for connectivity on a worker thread; a null status means the network never came back
     * within the retry window.
     */
    private void uploadImage(final String path, final Callback callback) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                resultToken = null;
                StatusInfo status = uploadWithRetry(path);
                if (status == null) {
                    Logger.debug("sp upload result fail response =null");
                    callback.run(0, "\u8fde\u63a5\u7f51\u8def\u5931\u8d25", null);
                } else if (status.success) {
                    Logger.debug("sp upload result success imag url =" + status.message);
                    // Stored under the same path string the presenter field holds, which is the
                    // key submitShareInfo looks up.
                    taskChain.putParam(path, status.message);
                    callback.run(1, null, status.message);
                } else {
                    Logger.debug("sp upload result fail UPLOAD_ERROR");
                    callback.run(0, "upload error", status.message);
                }
            }
        });
    }

    private void submitShareInfo(final String password, final String shareCode, final Callback callback,
                                 final SharePageInfo shareInfo) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                resultToken = null;
                // A null path gives ""; otherwise the value is whatever the queue's params hold
                // for that path, which uploadImage fills only on success.
                shareInfo.headImageUrl = headImagePath != null ? taskChain.getParams().get(headImagePath) : "";
                shareInfo.firstImageUrl = firstImagePath != null ? taskChain.getParams().get(firstImagePath) : "";
                shareInfo.secondImageUrl = secondImagePath != null ? taskChain.getParams().get(secondImagePath) : "";
                shareInfo.extraImageUrl = extraImagePath != null ? taskChain.getParams().get(extraImagePath) : "";
                shareInfo.backupImageUrl = backupImagePath != null ? taskChain.getParams().get(backupImagePath) : "";
                shareInfo.thirdImageUrl = thirdImagePath != null ? taskChain.getParams().get(thirdImagePath) : "";
                StatusInfo status = submitWithRetry(password, shareCode, shareInfo);
                if (status == null) {
                    Logger.debug("sp submit result fail response = null");
                    callback.run(0, "\u8fde\u63a5\u7f51\u8def\u5931\u8d25", null);
                } else if (status.success) {
                    Logger.debug("sp submit result success");
                    callback.run(1, null, null);
                } else {
                    Logger.debug("sp submit result fail SUBMIT_ERROR");
                    callback.run(0, "submit error", status.message);
                }
                // These refreshes run after the callback whatever its outcome, still on the worker
                // thread.
                DataInterface.getInstance(appContext).fetchSelfWifiInfo();
                DataInterface.getInstance(appContext).getAuditingStatFromNet();
            }
        });
    }

    /**
     * Code 1 shows result 0; a "submit error" or "upload error" toasts data through
     * String.valueOf, so null data shows as "null"; any other failure, from forget, connect or a
     * timed-out wait, shows result 1.
     */
    private void onTaskFinished(final int result, final String message, final Object data) {
        if (inputView != null) {
            Activity activity = inputView.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inputView.hideProgress(hint);
                        if (result == 1) {
                            inputView.showResult(0);
                        } else if ("submit error".equals(message)) {
                            ToastUtils.showToast(appContext, "\u8d44\u6599\u63d0\u4ea4\u5931\u8d25:" + String.valueOf(data));
                        } else if ("upload error".equals(message)) {
                            ToastUtils.showToast(appContext, "" + String.valueOf(data));
                        } else {
                            inputView.showResult(1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when no saved config matches, or when both the removal and saveConfiguration
     * succeed. If removeNetwork fails, the result depends only on the API level: below M it is
     * true and the chain goes on, on M and later it is false.
     */
    private boolean removeLocalConfig(WkAccessPoint point) {
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration localWifiConfig = WkWifiUtils.getLocalWifiConfig(appContext, point);
        if (localWifiConfig == null) {
            return true;
        }
        if (wifiManager.removeNetwork(localWifiConfig.networkId)) {
            return wifiManager.saveConfiguration();
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    // waits for the network (up to 5 tries, 2s apart) before submitting
    private StatusInfo submitWithRetry(String password, String shareCode, SharePageInfo shareInfo) {
        int i = 0;
        do {
            // i reaches 6 on the sixth pass, so at most five 2 s sleeps and five connectivity
            // checks run, about 10 s, before null is returned.
            if (++i > 5) {
                return null;
            }
            try {
                // The sleep comes before the first check, so even an already connected device
                // waits 2 s; an interrupt only ends that wait early.
                Thread.sleep(2000L);
            } catch (Exception e) {}
        } while (!AppUtils.isNetworkConnected(appContext));
        return DataInterface.getInstance(appContext).submitShareApplication(this.wifiInfo, password, shareCode, shareInfo);
    }

    // waits for the network (up to 5 tries, 2s apart) before uploading
    private StatusInfo uploadWithRetry(String path) {
        // Same wait loop as submitWithRetry; a null return is reported by uploadImage as a
        // failure.
        int i = 0;
        do {
            if (++i > 5) {
                return null;
            }
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
        } while (!AppUtils.isNetworkConnected(appContext));
        return DataInterface.getInstance(appContext).uploadImage(path);
    }

    /**
     * Copies only rssi, bssid, ssid and security; the config lookups and connect call work from
     * this point.
     */
    private WkAccessPoint toAccessPoint(TWifiInfo info) {
        WkAccessPoint point = new WkAccessPoint();
        point.setRssi(info.rssi);
        point.setBssid(info.bssid);
        point.setSsid(info.ssid);
        point.setSecurity(info.security);
        return point;
    }

    public TWifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public ShareHint getHint() {
        return hint;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Built from the app root dir on each call, independent of the headImagePath field.
     */
    public String getHeadImagePath() {
        return AppConstants.AppDirs.getRootDir() + "/wifihead.png";
    }

    public void onImageSelected(String path) {
        inputView.onImageSelected(path);
    }

    /**
     * Does nothing when no chain has been started yet.
     */
    public void cancel() {
        if (taskChain != null) {
            taskChain.cancel();
        }
    }

}
