package com.elbebex.core.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bluefay.core.Callback;
import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkAccessPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connecting with a typed password on Robolectric's WifiManager; the system's broadcasts answer through the app's message bus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class WkWifiManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final Object[] result = new Object[3];
    private final Callback callback = new Callback() {
        @Override
        public void run(int retcode, String retmsg, Object data) {
            if (retcode != 3) {
                result[0] = retcode;
                result[1] = retmsg;
                result[2] = data;
            }
        }
    };

    private WifiConfiguration connect(String password) throws InterruptedException {
        WkAccessPoint ap = new WkAccessPoint("Home", "00:11:22:33:44:55");
        ap.setSecurity(WkAccessPoint.SECURITY_PSK);
        WifiConfiguration config = new WkWifiManager(context).connect(ap, password, callback, 30000);
        for (int i = 0; i < 100 && shadowOf(wifi).getLastEnabledNetwork() == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    @Test
    public void connectSavesThePasswordAndEndsOnTheConnectedBroadcast() throws Exception {
        WifiConfiguration config = connect("secret-123");
        assertEquals("\"secret-123\"", config.preSharedKey);
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo("\"Home\"");
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result[0]);
        assertEquals(WkWifiManager.RESULT_CONNECT_SUCCESS, ((WkWifiManager.WifiResponse) result[2]).mCode);
    }

    @Test
    public void anAuthenticationErrorIsAWrongPassword() throws Exception {
        connect("wrong-pass");
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, result[0]);
        assertEquals("ERRORPWD", result[1]);
    }
}
