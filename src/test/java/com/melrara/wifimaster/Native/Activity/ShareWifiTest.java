/*
 * Robolectric tests that drive ShareWifiActivity from its network list through the password form,
 * the share code, the reconnect, the photo upload and the final submit to its result page, with a
 * local BackendServer recording every request. setUp resets the singletons and starts the back end
 * before the application is readied, and tearDown stops it, so each test starts from a fresh
 * server. A test either opens the activity from scan results or opens it already on the form
 * through submitWithAShareCode, then waits on the main looper until background work posts its
 * result. The two shadow classes make removing, disabling and disconnecting networks behave the
 * way particular devices do.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elbebex.core.manager.WkWifiManager;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageInputPSD;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePagePresenter;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageResult;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import backend.BackendServer;

/** Sharing a hotspot password: network list, form, share code, reconnect, upload, submit, result. */
@RunWith(RobolectricTestRunner.class)
public class ShareWifiTest {

    /**
     * The application context and its WifiManager, both set in setUp; every Robolectric shadow the
     * tests use is reached through these two.
     */
    private Context context;
    private WifiManager wifi;

    /** a device that refuses to remove a network the app did not save (Android 10 and later) */
    @Implements(WifiManager.class)
    public static class RefusingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean removeNetwork(int netId) {
            return false;
        }
    }

    /** a device that takes every request to disable a saved network and to leave the current one */
    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disableNetwork(int netId) {
            return true;
        }

        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before anything else runs, so no manager or cached state from an
        // earlier test leaks into this one.
        Singletons.reset();
        BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiMasterApplication.getInstance().onAppReady();
        // Camera and storage permissions are granted before any test opens the photo picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /**
     * Polls up to 400 times with a 50 ms sleep each (about 20 s), idling the main looper on every
     * pass so that results posted from worker threads get delivered; the final assertTrue fails
     * the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fragment currently in the placeholder, which tells the form, the result page and the
     * list apart.
     */
    private static Fragment page(ShareWifiActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /**
     * Reflection on the owner's own class only, since getDeclaredField does not search
     * superclasses; a non-null value is written first, and the field's current value is always
     * returned, so passing null is a plain read and null can never be written.
     */
    private static Object field(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(owner, value);
        }
        return field.get(owner);
    }

    /**
     * The BSSID ends in the signal level, so two results never share a BSSID; level -50 gives
     * "00:11:22:33:44:-50", which the canned owner answer in the second test matches.
     */
    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:" + level;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /**
     * Only the path of the URL is compared, and the search runs from the newest request, so the
     * last request to that path wins; it returns null when nothing was sent there, and callers
     * then fail on get.
     */
    private static Map<String, String> lastTo(String url) {
        String path = Uri.parse(url).getPath();
        for (int i = BackendServer.requests().size() - 1; i >= 0; i--) {
            if (BackendServer.requests().get(i).path.equals(path)) {
                return BackendServer.requests().get(i).fields;
            }
        }
        return null;
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Null when no toast has been shown; otherwise the toast's view is read as a TextView.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * The network name typed here is the value later expected as the "remark" field of the share
     * request.
     */
    private static void submit(ShareWifiActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.edit_sharewifi_name)).setText("我家的热点");
        ((EditText) activity.findViewById(R.id.edit_sharewifi_psd)).setText(password);
        activity.findViewById(R.id.btn_pageshare_ok).performClick();
    }

    @Test
    public void pickTypeAddAPhotoAndSubmitAsksTheServerForAShareCode() throws Exception {
        // Cafe is open ([ESS] only) and weaker, while Home is WPA2 and stronger, so Home must come
        // first and be the only network marked shareable.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "[ESS]", -70), scan("Home", "[WPA2-PSK-CCMP][ESS]", -50)));
        ShareWifiActivity activity = Robolectric.buildActivity(ShareWifiActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_sharewifi_wifilist);
        // The adapter fills asynchronously after the scan is read, so both rows are awaited before
        // any row is built.
        waitFor(() -> list.getAdapter().getCount() == 2);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Home", text(row, R.id.listitem_sharewifi_name));
        assertEquals("可分享", text(row, R.id.listitem_sharewifi_content));
        assertEquals("不可分享", text(list.getAdapter().getView(1, null, list), R.id.listitem_sharewifi_content));

        list.performItemClick(row, 0, 0);
        // Idling commits the fragment transaction that the click started, so the form can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof SharePageInputPSD);
        assertEquals("Home", text(activity.getWindow().getDecorView(), R.id.txt_sharewifi_name));
        // a business hotspot: its proof photo and the ID number can be given
        activity.findViewById(R.id.rb_busi).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_share_psd_upload).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_share_input_id_group).getVisibility());

        // A five-character password must be refused locally with the toast that names the range of
        // 8 to 63 characters, before any request is made.
        submit(activity, "12345");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WiFi密码最少为8位,最长为63位", toast());

        // A small file in the cache directory is written so that its Uri can be returned as the
        // photo picker's result.
        File photo = new File(context.getCacheDir(), "router.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        activity.findViewById(R.id.page_share_psd_upload).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker was started for a result; answering it with RESULT_OK and the file's Uri lets
        // the presenter record a path, which is then checked to exist.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        SharePagePresenter presenter = (SharePagePresenter) field(page(activity), "presenter", null);
        assertTrue(new File(presenter.firstImagePath).exists());

        // The agreement text holds a ClickableSpan, and its first span must open WebActivity with
        // the plan's title and page address as extras.
        TextView agreement = activity.findViewById(R.id.tv_shareApAgreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("热点互助分享计划", web.getStringExtra(AppConstants.EXTRA_WEB_TITLE));
        assertEquals("https://share-plan.example/app_h5/share_plan/index.html", web.getStringExtra(AppConstants.EXTRA_WEB_URL));

        // The agreement layout is tapped before the valid submit, as submitWithAShareCode also
        // does.
        activity.findViewById(R.id.shareApAgreementLayout).performClick();
        submit(activity, "12345678");
        // An eight-character password passes the local check and the share-code request is sent;
        // here it fails with a toast, and the request recorded at API_URL carries an empty pid.
        waitFor(() -> "请求请求码失败".equals(toast()));
        assertEquals("", lastTo(AppConstants.API_URL).get("pid"));
    }

    @Test
    public void aScanDueAfterLeavingTheListStillAsksAndAShortOwnerAccountShowsWhole() throws Exception {
        // With Wi-Fi off, the activity turns it on and scans about 5 s later; the queued API_URL
        // answer names the owner of Home with the account "123".
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "[WPA2-PSK-CCMP][ESS]", -50)));
        BackendServer.answerNext(AppConstants.API_URL,
                "{\"retCd\":\"0\",\"apRefs\":[{\"ssid\":\"Home\",\"bssid\":\"00:11:22:33:44:-50\",\"phone\":\"123\"}]}");
        ActivityController<ShareWifiActivity> opened = Robolectric.buildActivity(ShareWifiActivity.class).setup();
        ListView list = opened.get().findViewById(R.id.listview_sharewifi_wifilist);
        // the user leaves while Wi-Fi is being turned on: the scan 5 s later still asks who owns the network
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("属于 用户123", text(list.getAdapter().getView(0, null, list), R.id.listitem_sharewifi_content));
    }

    /** the form on the saved network "Home", a photo chosen and a share code already given: submits "secret-123" */
    private ShareWifiActivity submitWithAShareCode() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(saved);
        TWifiInfo info = new TWifiInfo();
        info.ssid = "Home";
        info.bssid = "00:11:22:33:44:55";
        info.security = 2;
        Intent intent = new Intent(context, ShareWifiActivity.class).putExtra(AppConstants.EXTRA_HAS_WIFI_INFO, true)
                .putExtra(AppConstants.EXTRA_WIFI_INFO, info);
        ShareWifiActivity activity = Robolectric.buildActivity(ShareWifiActivity.class, intent).setup().get();
        SharePagePresenter presenter = (SharePagePresenter) field(page(activity), "presenter", null);
        field(presenter, "resultToken", "code-1");
        File photo = new File(context.getCacheDir(), "router.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        presenter.firstImagePath = photo.getPath();
        activity.findViewById(R.id.shareApAgreementLayout).performClick();
        submit(activity, "secret-123");
        return activity;
    }

    /** the system answers the connection attempt with this broadcast */
    private void broadcastOnceConnecting(Intent broadcast) throws Exception {
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        context.sendBroadcast(broadcast);
    }

    @Test
    public void givenAShareCodeItForgetsReconnectsUploadsAndSubmits() throws Exception {
        ShareWifiActivity activity = submitWithAShareCode();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                NetworkInfo.State.CONNECTED);
        // The extra info is the quoted SSID, matching the saved "Home" configuration.
        shadowOf(connected).setExtraInfo("\"Home\"");
        broadcastOnceConnecting(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Still exactly one saved network, now holding the submitted password in quotes, so the
        // old "Home" entry was replaced and not duplicated.
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"secret-123\"", wifi.getConfiguredNetworks().get(0).preSharedKey);

        waitFor(() -> page(activity) instanceof SharePageResult);
        assertEquals("分享申请已经提交", text(activity.getWindow().getDecorView(), R.id.txt_pageshare_result));
        // The photo was uploaded under its file name, and the share request's picUrl must equal
        // the url field that the upload request carried.
        assertEquals("router.png", lastTo(AppConstants.FILE_UPLOAD_URL).get("fileName"));
        Map<String, String> share = lastTo(AppConstants.SHOP_SHARE_URL);
        assertEquals("Home", share.get("ssid"));
        assertEquals("secret-123", share.get("password"));
        assertEquals("我家的热点", share.get("remark"));
        assertEquals(lastTo(AppConstants.FILE_UPLOAD_URL).get("url"), share.get("picUrl"));
    }

    @Test
    public void aWrongPasswordShowsTheFailurePageWhoseRetryGoesBackToTheForm() throws Exception {
        ShareWifiActivity activity = submitWithAShareCode();
        // A supplicant broadcast with ERROR_AUTHENTICATING stands for the network refusing the
        // submitted password.
        broadcastOnceConnecting(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        waitFor(() -> page(activity) instanceof SharePageResult);
        assertEquals("密码验证失败", text(activity.getWindow().getDecorView(), R.id.txt_pageshare_result));

        // Retry must replace the result page with the form again; idling commits that transaction.
        activity.findViewById(R.id.btn_pageshare_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof SharePageInputPSD);
    }

    @Test
    @Config(shadows = RefusingWifiManager.class)
    public void aSavedNetworkTheAppCannotRemoveSendsTheUserToTheSystemSettings() throws Exception {
        ShareWifiActivity activity = submitWithAShareCode();
        // Since removeNetwork fails under RefusingWifiManager, a dialog appears, and its positive
        // button must start the system Wi-Fi settings.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    @Config(shadows = DisconnectingWifiManager.class)
    public void aDisconnectAfterACanceledConnectEndsOnItsBroadcast() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // addNetwork's returned id is stored on the configuration so that the connect and
        // disconnect calls refer to the same saved network.
        home.networkId = wifi.addNetwork(home);
        WkWifiManager manager = new WkWifiManager(context);
        // Connects with a 1000 ms timeout and ignores the callback; only the later disconnect's
        // result matters.
        manager.connect(home, (code, msg, data) -> { }, 1000L);
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        Thread.sleep(200); // the worker arms the connect timeout right after enabling the network
        // The connect is canceled once its timeout is armed, and the disconnect is then started
        // with a 5000 ms timeout.
        manager.cancelConnecting();
        // One-element array so the callback lambda can hand back the message it received.
        String[] result = new String[1];
        manager.disconnect(home, (code, msg, data) -> result[0] = msg, 5000L);
        // Idling 2 s passes the canceled connect's 1000 ms timeout, which must not end the
        // disconnect early; only the DISCONNECTED broadcast sent next may deliver its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 1, 0, false,
                NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", result[0]);
    }
}
