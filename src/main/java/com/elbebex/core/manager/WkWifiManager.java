/*
 * Runs Wi-Fi connect, disconnect and forget requests through the platform WifiManager and reports
 * each outcome to a caller-supplied Callback as run(code, tag, response), where 1 means success, 0
 * failure, 2 cancel and 3 an intermediate state. A connect or disconnect does not finish when its
 * call returns: the request registers mHandler as an application listener, and the handler turns
 * network-state and supplicant-state broadcasts, or a delayed timeout message, into one final
 * callback. Connect steps that can block, such as saving the network or cycling Wi-Fi, run on a
 * new thread that checks a cancel flag between steps and hands failures back to the handler. All
 * three operations share mWifiConfig and the handler, so a new request replaces the configuration
 * that later responses carry.
 */
package com.elbebex.core.manager;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.bluefay.core.Callback;
import com.bluefay.log.Logger;
import com.bluefay.msg.MessageHandler;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkAccessPoint;

public class WkWifiManager {

    /**
     * Values put in a timeout message's arg1 so the handler can tell whether a connect or a
     * disconnect ran out of time.
     */
    private final int FUNCTION_CONNECT = 1;
    private final int FUNCTION_DISCONNECT = 2;
    /**
     * Private message ids the class sends straight to mHandler, so they arrive whether or not the
     * listener is registered.
     */
    private final int MSG_TIMEOUT = 100;
    private final int MSG_SUCCESS = 101;
    private final int MSG_WIFI_ABNORMAL = 102;

    /**
     * Each pending callback is set when its operation starts and set back to null after its final
     * result, which keeps a later broadcast or timeout from reporting a second final result.
     */
    private Callback mConnectCallback;
    private Callback mDisconnectCallback;
    private Callback mForgetCallback;

    private Context mContext;
    private MessageHandler mHandler;
    private WifiManager mWifiManager;
    /**
     * Configuration of the latest connect, disconnect or forget; the connect thread writes the
     * assigned network id back into it, and every WifiResponse carries it.
     */
    private WifiConfiguration mWifiConfig;
    /**
     * Unquoted SSID of the network enabled by the running connect; cleared once a CONNECTED or
     * DISCONNECTED state arrives, so a cancel after that point disables nothing.
     */
    private String mConnectingSSID;
    /**
     * Volatile because cancelConnecting writes it on the caller's thread while the connect thread
     * reads it.
     */
    private volatile boolean mCanceled;

    /**
     * True when a saved network gets a new password, so the connect thread calls updateNetwork
     * instead of reusing the stored id; only the access-point form of connect sets it, so a direct
     * connect with a configuration keeps the value from the previous call.
     */
    private boolean mUpdatePwd;

    /**
     * Copy of the requested access point, read only when a connect times out and the weak-signal
     * check is on.
     */
    private WkAccessPoint mAP;
    /**
     * Off by default; setWeakSignalCheck enables the poor-signal check made when a connect times
     * out.
     */
    private boolean mEnableWeakSignal = false;

    public void setWeakSignalCheck(boolean enable) {
        mEnableWeakSignal = enable;
    }

    // application message ids the handler listens for
    private final int[] IDS = new int[]{
            128005,
            128001,
            128004
    };

    /**
     * Result codes sit in separate ranges, 1xxxx for connect, 2xxxx for disconnect and 3xxxx for
     * forget, and travel in WifiResponse.mCode.
     */
    public static final int RESULT_CONNECT_FAILED = 10000;
    public static final int RESULT_CONNECT_SUCCESS = 10001;
    public static final int RESULT_CONNECT_FAILED_NO_PASSWORD = 10002;
    public static final int RESULT_CONNECT_FAILED_ERROR_PASSWORD = 10003;
    public static final int RESULT_CONNECT_FAILED_MAC_LIMIT = 10004;
    public static final int RESULT_CONNECT_FAILED_MAX_CONNECTION = 10005;
    public static final int RESULT_CONNECT_FAILED_POOR_SIGNAL = 10006;
    public static final int RESULT_CONNECT_FAILED_TIME_OUT = 10007;
    public static final int RESULT_CONNECT_FAILED_WIFI_ABNORMAL = 10008;

    public static final int RESULT_CONNECT_CANCELED = 10009;

    public static final int RESULT_DISCONNECT_FAILED = 20000;
    public static final int RESULT_DISCONNECT_SUCCESS = 20001;

    public static final int RESULT_FORGET_FAILED = 30000;
    public static final int RESULT_FORGET_SUCCESS = 30001;

    /**
     * Third argument of every final callback, pairing a result code with the configuration in use
     * at that moment; progress callbacks pass null instead.
     */
    public static class WifiResponse {
        public int mCode;
        public WifiConfiguration mConfig;

        public WifiResponse(int code, WifiConfiguration config) {
            mCode = code;
            mConfig = config;
        }
    }

    /**
     * The Context must provide the Wi-Fi system service; the handler is built here once and reused
     * for every request.
     */
    public WkWifiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager)mContext
                .getSystemService(Context.WIFI_SERVICE);

        // The same handler receives the application messages listed in IDS once startListener has
        // registered it, and also the private timeout and result messages.
        mHandler = new MessageHandler(IDS) {

            @Override
            public void handleMessage(Message msg) {

                int what = msg.what;
                Logger.debug("handle what:" + what);
                switch (what) {
                    // network state change
                    case 128005:
                        // The message object is the broadcast Intent; its NetworkInfo extra gives
                        // the detailed state that decides every branch below.
                        NetworkInfo info =
                                (NetworkInfo)((Intent)msg.obj).getParcelableExtra(
                                        WifiManager.EXTRA_NETWORK_INFO);

                        NetworkInfo.DetailedState state = info.getDetailedState();

                        // Once the link is up or down the remembered SSID is dropped, so
                        // cancelConnecting no longer disables that network.
                        if (state == NetworkInfo.DetailedState.CONNECTED
                                || state == NetworkInfo.DetailedState.DISCONNECTED) {
                            mConnectingSSID = null;
                        }

                        // A CONNECTED state counts only when it is for the requested network; each
                        // break below leaves the whole switch, so that event also skips the
                        // disconnect handling further down.
                        if (mConnectCallback != null) {
                            if (state == NetworkInfo.DetailedState.CONNECTED) {

                                String ssid =
                                        WkWifiUtils.removeDoubleQuotes(info.getExtraInfo());

                                // 确保成功拿到ssid
                                if (!WkWifiUtils.isValidSSID(ssid)) {
                                    // A non-empty but invalid SSID is ignored outright; only a
                                    // missing or empty one falls back to asking WifiManager for
                                    // the current connection.
                                    if (ssid != null && ssid.length() > 0) {
                                        break;
                                    }
                                    WifiInfo wifiInfo =
                                            mWifiManager.getConnectionInfo();

                                    Logger.debug("info:" + wifiInfo);
                                    if (wifiInfo != null && wifiInfo.getSSID() != null) {
                                        String curSSid =
                                                WkWifiUtils.removeDoubleQuotes(wifiInfo.getSSID());

                                        // A current SSID that differs from the target is logged
                                        // and sent as the analytics event diff1, and the event is
                                        // ignored, leaving the attempt to a later broadcast or the
                                        // timeout.
                                        if (!WkWifiUtils.isSameSSID(curSSid, mWifiConfig.SSID)) {
                                            String diff =
                                                    String.format(
                                                            "%s_%s",
                                                            mWifiConfig.SSID,
                                                            curSSid);

                                            Logger.debug("diff1:" + diff);
                                            AnalyticsAgent.getInstance().onEvent(
                                                    "diff1", diff);
                                            break;
                                        }
                                        ssid = curSSid;
                                    } else {
                                        break;
                                    }
                                }

                                // Same check for the SSID taken from the broadcast; for example a
                                // config SSID of Home and a connected SSID of Cafe sends diff2
                                // with the value Home_Cafe and keeps waiting.
                                if (!WkWifiUtils.isSameSSID(ssid, mWifiConfig.SSID)) {
                                    String diff =
                                            String.format(
                                                    "%s_%s",
                                                    mWifiConfig.SSID,
                                                    ssid);
                                    Logger.debug("diff2:" + diff);
                                    AnalyticsAgent.getInstance().onEvent(
                                            "diff2", diff);
                                    break;
                                }

                                // Listener and timeout are removed before the callback runs so no
                                // later event can finish the attempt a second time.
                                stopListener();
                                removeTimeout();
                                mConnectCallback.run(
                                        1, "CONNECTED",
                                        generateResponse(RESULT_CONNECT_SUCCESS));
                                mConnectCallback = null;
                            } else {
                                if (state == NetworkInfo.DetailedState.FAILED) {
                                    stopListener();
                                    removeTimeout();
                                    mConnectCallback.run(
                                            0, "FAILED",
                                            generateResponse(RESULT_CONNECT_FAILED));
                                    mConnectCallback = null;
                                } else if (state == NetworkInfo.DetailedState.BLOCKED) {
                                    stopListener();
                                    removeTimeout();
                                    mConnectCallback.run(
                                            0, "BLOCKED",
                                            generateResponse(RESULT_CONNECT_FAILED));
                                    mConnectCallback = null;
                                } else {
                                    // Any other state, DISCONNECTED included, is forwarded as
                                    // progress code 3 with the state name, and the attempt keeps
                                    // waiting.
                                    mConnectCallback.run(
                                            3, state.toString(), null);
                                }
                            }
                        }

                        // Runs on the same network-state event as the connect branch above, so one
                        // event can settle both pending operations.
                        if (mDisconnectCallback != null) {
                            if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                                stopListener();
                                removeTimeout();
                                mDisconnectCallback.run(
                                        1, "DISCONNECTED",
                                        generateResponse(RESULT_DISCONNECT_SUCCESS));
                                mDisconnectCallback = null;
                            } else {
                                mDisconnectCallback.run(3, state.toString(), null);
                            }
                        }

                        break;

                    // supplicant state change
                    case 128004:
                        Intent stateIntent = (Intent)msg.obj;
                        // The error extra defaults to -1 when absent; only an authentication error
                        // ends the attempt, reporting a wrong password.
                        int error = stateIntent.getIntExtra(
                                WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                        if (error == WifiManager.ERROR_AUTHENTICATING) {
                            if (mConnectCallback != null) {
                                stopListener();
                                removeTimeout();
                                mConnectCallback.run(
                                        0, "ERRORPWD",
                                        generateResponse(RESULT_CONNECT_FAILED_ERROR_PASSWORD));
                                mConnectCallback = null;
                            }

                        } else {
                            // Other supplicant changes are only reported as progress, and only
                            // when the broadcast carries a new state.
                            SupplicantState newState =
                                    (SupplicantState)stateIntent
                                            .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                            if (mConnectCallback != null) {
                                if (newState != null) {
                                    mConnectCallback.run(
                                            3, newState.toString(), null);
                                }
                            }
                        }
                        break;

                    // The listener is dropped first and arg1, set by addTimeout, picks the
                    // operation; the timeout message is the one being handled, so there is none to
                    // remove.
                    case MSG_TIMEOUT:
                        stopListener();
                        if (msg.arg1 == FUNCTION_CONNECT) {
                            if (mConnectCallback != null) {
                                String tag = "TIME_OUT";
                                int result = RESULT_CONNECT_FAILED_TIME_OUT;
                                // With the check on and an access point known,
                                // WkWifiUtils.isApNearByWeakSignal turns the plain timeout into a
                                // poor-signal result, 10006 instead of 10007.
                                if (mEnableWeakSignal
                                        && mAP != null) {
                                    if (WkWifiUtils.isApNearByWeakSignal(mContext, mAP)) {
                                        result = RESULT_CONNECT_FAILED_POOR_SIGNAL;
                                        tag = "POOR_SIGNAL";
                                    }
                                }

                                mConnectCallback.run(
                                        0, tag,
                                        generateResponse(result));
                                mConnectCallback = null;
                            }
                        } else if (msg.arg1 == FUNCTION_DISCONNECT) {
                            // A disconnect that times out also reports code 10007 with the tag
                            // TIME_OUT.
                            if (mDisconnectCallback != null) {
                                mDisconnectCallback.run(
                                        0, "TIME_OUT",
                                        generateResponse(RESULT_CONNECT_FAILED_TIME_OUT));
                                mDisconnectCallback = null;
                            }
                        }

                        break;

                    // Sent only by forget after the network is removed and the configuration
                    // saved.
                    case MSG_SUCCESS:
                        if (mForgetCallback != null) {
                            mForgetCallback.run(
                                    1, "FORGETED",
                                    generateResponse(RESULT_FORGET_SUCCESS));
                            mForgetCallback = null;
                        }
                        break;

                    // Fails every pending operation at once with 10008, so a failure queued by one
                    // operation also ends any other operation still waiting.
                    case MSG_WIFI_ABNORMAL:
                        stopListener();
                        removeTimeout();
                        if (mConnectCallback != null) {
                            mConnectCallback.run(
                                    0, "WIFI_ABNORMAL",
                                    generateResponse(RESULT_CONNECT_FAILED_WIFI_ABNORMAL));
                            mConnectCallback = null;
                        }

                        if (mDisconnectCallback != null) {
                            mDisconnectCallback.run(
                                    0, "WIFI_ABNORMAL",
                                    generateResponse(RESULT_CONNECT_FAILED_WIFI_ABNORMAL));
                            mDisconnectCallback = null;
                        }

                        if (mForgetCallback != null) {
                            mForgetCallback.run(
                                    0, "WIFI_ABNORMAL",
                                    generateResponse(RESULT_CONNECT_FAILED_WIFI_ABNORMAL));
                            mForgetCallback = null;
                        }

                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * The config is read when the response is built, so it is whichever one the latest request
     * stored.
     */
    private WifiResponse generateResponse(int code) {
        return new WifiResponse(code, mWifiConfig);
    }

    /**
     * 这个方法是当无法更新配置信息时的处理替换方法
     */
    private void toggleWifi() {

        Logger.debug("addOrUpdateWifi invalid, need toggle wifi");

        // Disables Wi-Fi and polls every 500 ms for up to 10 waits (about 5 s), then enables it
        // and polls for up to 18 waits (about 9 s); this blocks the calling thread, so it is
        // called only from the connect threads. The count rises only while still waiting, and a
        // loop that gives up leaves it one past the limit, such as 11 after ten failed waits. An
        // interrupt is only logged and polling goes on.
        int times = 0;
        mWifiManager.setWifiEnabled(false);
        while (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED && times++ < 10) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.error("Error while waiting for the WifiDisable" + e.getMessage());
            }
        }
        Logger.debug("disable wifi result,isDisabled:%s,times:%s",
                mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED, times);

        times = 0;
        mWifiManager.setWifiEnabled(true);
        while (!mWifiManager.isWifiEnabled()
                && times++ < 18) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                Logger.error("Error while waiting for the WifiEnable" + e1.getMessage());
            }
        }

        Logger.debug("enable wifi result,isEnabled:%s,times:%s", mWifiManager.isWifiEnabled(), times);
    }

    /**
     * Releases the network now connected, saves or reuses the target's network id, cycles Wi-Fi
     * and retries once if that fails, then enables the target and arms the timeout. A successful
     * enable only starts the attempt; the final result arrives through the handler.
     */
    private void threadConnect(final long timeout) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // 断开所有的wifi 有可能有的手机设置的时候连接wifi，但diconnect, 这里再操作以下
                WifiConfiguration current =
                        WkWifiUtils.getCurrentConnected(mContext);
                // A cancel while the current connection was being looked up stops the thread
                // before anything is changed.
                if (mCanceled) {
                    return;
                }

                if (current != null && current.networkId != -1) {
                    boolean dis = false;

                    // Both branches make the same disableNetwork call and differ only in the log
                    // text.
                    if (WkWifiUtils.getSecurity(current) == 0) {
                        dis = mWifiManager.disableNetwork(current.networkId);
                        Logger.info("disableNetwork open ap:%s res:%s", current.SSID, dis);
                    } else {
                        dis = mWifiManager.disableNetwork(current.networkId);
                        Logger.info("disableNetwork sec ap:%s res:%s", current.SSID, dis);
                    }

                    mWifiManager.saveConfiguration();
                }

                WkWifiUtils.printWifiConfiguration(mWifiConfig);

                // -1 is WifiManager's failure value for addNetwork and updateNetwork; a saved
                // network is updated when mUpdatePwd is set and otherwise reused as is, while an
                // unsaved one is added.
                int networkId = -1;
                boolean hadNetwork = false;
                if (mWifiConfig.networkId != -1) {
                    if (mUpdatePwd) {
                        networkId = mWifiManager.updateNetwork(mWifiConfig);
                    } else {
                        networkId = mWifiConfig.networkId;
                    }

                    hadNetwork = true;
                } else {
                    networkId = mWifiManager.addNetwork(mWifiConfig);
                }
                Logger.debug("networkId:" + networkId, new Object[0]);

                if (networkId == -1) {
                    // 对于以前config中还存在的情况，
                    // 只能toggle wifi，如果已经不存在，可以在本次对这条记录进行更新
                    toggleWifi();
                    // After the toggle, a saved network that no longer appears locally has its id
                    // reset to -1 so the retry adds it afresh instead of updating a stale id.
                    if (hadNetwork
                            && WkWifiUtils.getLocalWifiConfig(
                                    mContext, WkWifiUtils.removeDoubleQuotes(mWifiConfig.SSID)) == null) {
                        Logger.debug("need update, but configuration is gone!", new Object[0]);

                        mWifiConfig.networkId = -1;
                    }

                    if (mWifiConfig.networkId != -1) {
                        if (mUpdatePwd) {
                            networkId = mWifiManager.updateNetwork(mWifiConfig);
                        } else {
                            networkId = mWifiConfig.networkId;
                        }
                    } else {
                        networkId = mWifiManager.addNetwork(mWifiConfig);
                    }

                    Logger.debug("after toggle networkId:" + networkId, new Object[0]);
                }

                // Checked again before enabling, so a cancel during the save or toggle leaves the
                // target not enabled.
                if (mCanceled) {
                    return;
                }

                if (networkId != -1) {
                    // The id is written back into the shared config, the same object the
                    // access-point form of connect returned to its caller.
                    mWifiConfig.networkId = networkId;
                    // The true argument disables the other saved networks so the device joins this
                    // one.
                    boolean ret = mWifiManager.enableNetwork(networkId, true);
                    mWifiManager.saveConfiguration();
                    Logger.debug("enableNetwork res:" + ret, new Object[0]);
                    // Timeout and remembered SSID are set only after a successful enable; a failed
                    // enable or an id still at -1 falls through to the abnormal-Wi-Fi message.
                    if (ret) {
                        if (ret) {
                            addTimeout(timeout, FUNCTION_CONNECT);
                            mConnectingSSID = WkWifiUtils.removeDoubleQuotes(mWifiConfig.SSID);
                        }

                        return;
                    }
                }

                mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
            }

        }).start();
    }

    /**
     * Runs the same steps as threadConnect; connect picks this one on API level 28 (P) and later.
     */
    private void threadConnect28(final long timeout) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // 断开所有的wifi 有可能有的手机设置的时候连接wifi，但diconnect, 这里再操作以下
                WifiConfiguration current =
                        WkWifiUtils.getCurrentConnected(mContext);
                if (mCanceled) {
                    return;
                }

                if (current != null && current.networkId != -1) {
                    boolean dis = false;

                    if (WkWifiUtils.getSecurity(current) == 0) {
                        dis = mWifiManager.disableNetwork(current.networkId);
                        Logger.info("disableNetwork open ap:%s res:%s", current.SSID, dis);
                    } else {
                        dis = mWifiManager.disableNetwork(current.networkId);
                        Logger.info("disableNetwork sec ap:%s res:%s", current.SSID, dis);
                    }

                    mWifiManager.saveConfiguration();
                }

                WkWifiUtils.printWifiConfiguration(mWifiConfig);

                int networkId = -1;
                boolean hadNetwork = false;
                if (mWifiConfig.networkId != -1) {
                    if (mUpdatePwd) {
                        networkId = mWifiManager.updateNetwork(mWifiConfig);
                    } else {
                        networkId = mWifiConfig.networkId;
                    }

                    hadNetwork = true;
                } else {
                    networkId = mWifiManager.addNetwork(mWifiConfig);
                }
                Logger.debug("networkId:" + networkId, new Object[0]);

                if (networkId == -1) {
                    // 对于以前config中还存在的情况，
                    // 只能toggle wifi，如果已经不存在，可以在本次对这条记录进行更新
                    toggleWifi();
                    if (hadNetwork
                            && WkWifiUtils.getLocalWifiConfig(
                            mContext, WkWifiUtils.removeDoubleQuotes(mWifiConfig.SSID)) == null) {
                        Logger.debug("need update, but configuration is gone!", new Object[0]);

                        mWifiConfig.networkId = -1;
                    }

                    if (mWifiConfig.networkId != -1) {
                        if (mUpdatePwd) {
                            networkId = mWifiManager.updateNetwork(mWifiConfig);
                        } else {
                            networkId = mWifiConfig.networkId;
                        }
                    } else {
                        networkId = mWifiManager.addNetwork(mWifiConfig);
                    }

                    Logger.debug("after toggle networkId:" + networkId, new Object[0]);
                }

                if (mCanceled) {
                    return;
                }

                if (networkId != -1) {
                    mWifiConfig.networkId = networkId;
                    boolean ret = mWifiManager.enableNetwork(networkId, true);
                    mWifiManager.saveConfiguration();
                    Logger.debug("enableNetwork res:" + ret, new Object[0]);
                    if (ret) {
                        if (ret) {
                            addTimeout(timeout, FUNCTION_CONNECT);
                            mConnectingSSID = WkWifiUtils.removeDoubleQuotes(mWifiConfig.SSID);
                        }

                        return;
                    }
                }

                mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
            }

        }).start();
    }


    /**
     * Builds or updates the saved configuration for the access point and password, starts a
     * connect with it and returns it at once; its networkId may change later when the connect
     * thread writes back the id it got.
     */
    public WifiConfiguration connect(WkAccessPoint ap, String pwd, Callback callback, long timeout) {
        mAP = new WkAccessPoint(ap);
        WifiConfiguration config = WkWifiUtils.updateLocalWifiConfig(mContext, ap, pwd);
        // A new password goes through updateNetwork only for a network already saved; for example
        // a saved network with pwd "abc" is updated, a saved network with a null or empty pwd
        // keeps its stored settings, and an unsaved one is always added.
        if (config.networkId != -1 && pwd != null && pwd.length() > 0) {
            mUpdatePwd = true;
        } else {
            mUpdatePwd = false;
        }

        Logger.debug("need update pwd:" + mUpdatePwd);

        connect(config, callback, timeout);
        return config;

    }

    /**
     * Callback and config are stored before the null check so the abnormal-Wi-Fi message can fail
     * this very request.
     */
    public void connect(final WifiConfiguration config, Callback callback, long timeout) {

        mWifiConfig = config;
        mConnectCallback = callback;
        mCanceled = false;

        if (config == null) {
            mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
            return;
        }

        // Drops every message still queued on the handler, such as an earlier timeout or a queued
        // result, so none of them can end this attempt.
        mHandler.removeCallbacksAndMessages(null);

        // Registered before the thread starts so no state broadcast from this attempt is missed.
        startListener();

        Logger.debug("-----start a connect,ssid:%s", config.SSID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            threadConnect28(timeout);
        } else {
            threadConnect(timeout);
        }

    }

    /**
     * Disables the configured network and disconnects, then waits for a DISCONNECTED broadcast or
     * the timeout for the final result; a null config or a failed step fails at once with 10008.
     */
    public void disconnect(WifiConfiguration config, Callback callback, long timeout) {

        mWifiConfig = config;
        mDisconnectCallback = callback;

        if (mWifiConfig == null) {
            mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
            return;
        }

        startListener();
        // The timeout is armed before the platform calls, and the abnormal path removes it again.
        addTimeout(timeout, FUNCTION_DISCONNECT);
        if (config != null && config.networkId != -1) {

            boolean disabled = mWifiManager.disableNetwork(config.networkId);
            mWifiManager.saveConfiguration();
            if (disabled) {
                if (mWifiManager.disconnect()) {
                    return;
                }
            }
        }

        mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
    }

    /**
     * Stops an ongoing connect: the flag halts the connect thread at its next check, the network
     * it enabled is disabled, and the callback gets code 2 with RESULT_CONNECT_CANCELED.
     */
    public void cancelConnecting() {
        mCanceled = true;
        disConnectCurrentSSID();
        stopListener();
        // The attempt's timeout goes too, so it cannot later unregister the listener of a
        // disconnect started after this.
        removeTimeout();

        if (mConnectCallback != null) {
            mConnectCallback.run(
                    2, "CANCEL",
                    generateResponse(RESULT_CONNECT_CANCELED));
            mConnectCallback = null;
        }
    }

    /**
     * Looks up the saved configuration for the SSID the connect thread enabled and disables it;
     * does nothing when no SSID is remembered or no saved entry matches.
     */
    private void disConnectCurrentSSID() {
        if (TextUtils.isEmpty(mConnectingSSID))
            return;

        WifiConfiguration config = WkWifiUtils.getLocalWifiConfig(mContext, mConnectingSSID);

        if (config == null)
            return;

        mWifiManager.disableNetwork(config.networkId);
        mWifiManager.saveConfiguration();
    }

    /**
     * Removes the saved network and saves the configuration, reporting success through the handler
     * only if both calls return true; no listener is registered, since no broadcast is awaited.
     */
    public void forget(WifiConfiguration config, Callback callback, long timeout) {

        Logger.debug("config:%s", config == null ? "null" : config.toString());
        mWifiConfig = config;
        mForgetCallback = callback;

        if (mWifiConfig == null) {
            mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
            return;
        }

        if (config != null && config.networkId != -1) {
            boolean removed = mWifiManager.removeNetwork(config.networkId);
            Logger.debug("forget res:" + removed, new Object[0]);
            if (removed) {
                if (mWifiManager.saveConfiguration()) {
                    mHandler.sendEmptyMessage(MSG_SUCCESS);
                    return;
                }
            }
        }

        mHandler.sendEmptyMessage(MSG_WIFI_ABNORMAL);
    }

    /**
     * Registers mHandler with WkApplication for the application messages; stopListener removes it,
     * and each connect and disconnect result path calls stopListener.
     */
    private void startListener() {
        WkApplication.addListener(mHandler);
    }

    private void stopListener() {
        WkApplication.removeListener(mHandler);
    }

    /**
     * The delay is in milliseconds; arg1 carries FUNCTION_CONNECT or FUNCTION_DISCONNECT.
     */
    private void addTimeout(long time, int arg) {

        Message msg = mHandler.obtainMessage(MSG_TIMEOUT, arg, 0);
        mHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Removes every pending timeout whatever its arg1, so ending one operation also drops
     * another's timeout.
     */
    private void removeTimeout() {
        mHandler.removeMessages(MSG_TIMEOUT);
    }

    /**
     * Gets the configuration back from a callback's response argument; returns null for progress
     * callbacks, which pass null, and for any other object.
     */
    public static WifiConfiguration decodeResponse(Object resp) {

        if (resp instanceof WifiResponse) {
            return ((WifiResponse)resp).mConfig;
        }

        return null;
    }


}
