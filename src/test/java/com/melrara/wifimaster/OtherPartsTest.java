package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;

import com.elbebex.core.WkApplication;
import com.elbebex.sdk.app.H5AuthActivity;
import com.elbebex.sdk.openapi.IWkAPI;
import com.elbebex.sdk.openapi.WkAPIFactory;
import com.elbebex.sdk.openapi.WkSDKParams;
import com.elbebex.sdk.stub.WkSDKResp;
import com.zennora.connect.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The parts no main-screen row opens: the sticky service, the ad console, the open SDK's API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class OtherPartsTest {

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("analytics")) {
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stickyServiceStartsByItsActionAndReportsTheDayAndItsStart() {
        Application app = RuntimeEnvironment.getApplication();
        MsgService.startStickyService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MsgService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(MsgService.class, intent.putExtra("source", "boot")).create().startCommand(0, 1);
        assertTrue(logged("daily"));
        assertTrue(logged("cw01_boot"));
    }
    @Test
    public void openApiLogsInOnTheH5ScreenAndPaysAfterDownloadingTheMissingApp() {
        Activity shop = Robolectric.buildActivity(Activity.class).setup().get();
        IWkAPI api = WkAPIFactory.createIWkAPI(shop);
        assertFalse(api.isWkAppInstalled());
        assertFalse(api.isWkAppSupportAPI());

        WkSDKParams login = new WkSDKParams("login");
        login.mPackageName = "com.example.shop";
        api.sendReq(login);
        Intent h5 = shadowOf(shop).getNextStartedActivity();
        assertEquals(H5AuthActivity.class.getName(), h5.getComponent().getClassName());
        assertEquals("com.example.shop", h5.getStringExtra("pkg"));

        ConnectivityManager cm = (ConnectivityManager) shop.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WkSDKParams pay = new WkSDKParams("pay");
        pay.mOrderAmount = "9.90";
        api.sendReq(pay);
        assertTrue(logged("pays"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager dm = (DownloadManager) shop.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        WkSDKResp[] answer = new WkSDKResp[1];
        api.handleIntent(new Intent().putExtra("what", "login").putExtra("retcode", 1).putExtra("data", "code"),
                resp -> answer[0] = resp);
        assertEquals("code", answer[0].mData);
    }
}
