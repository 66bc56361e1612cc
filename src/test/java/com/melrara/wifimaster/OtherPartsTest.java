/*
 * Exercises the app's parts outside the main screens under Robolectric: the sticky message
 * service, the open SDK API another app calls, and the ad console's WebView bridge with its
 * picture picker. Analytics events are checked through log lines tagged analytics, matched by
 * prefix. The picture tests install MediaScanner as a shadow and use native graphics, so JPEGs are
 * really encoded, decoded and scaled; picker opens a SelectPicActivity and shoot plays the camera,
 * writing into the file the picker named in EXTRA_OUTPUT. The ad console test also starts
 * BackendServer, which receives and serves the uploaded picture.
 */
package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Ad.AdManagerActivity;
import com.melrara.wifimaster.Ad.Config;
import com.melrara.wifimaster.Ad.SelectPicActivity;
import com.elbebex.sdk.app.H5AuthActivity;
import com.elbebex.sdk.openapi.IWkAPI;
import com.elbebex.sdk.openapi.WkAPIFactory;
import com.elbebex.sdk.openapi.WkSDKParams;
import com.elbebex.sdk.stub.WkSDKResp;
import com.zennora.connect.service.MsgService;

import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The parts no main-screen row opens: the sticky service, the ad console, the open SDK's API. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = WkApplication.class)
public class OtherPartsTest {

    /**
     * True when any analytics log line starts with the event name; matching is by prefix, so an
     * event also matches a longer line that begins with it.
     */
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
        // startStickyService only has to start an intent that resolves to MsgService; the test
        // then builds the service with that intent and a source extra of "boot", and expects a
        // daily event and one naming the boot start.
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
        // No hotspot-key app is installed here, so both checks are false and login falls back to
        // the H5 screen, which receives the caller's package name in the pkg extra.
        assertFalse(api.isWkAppInstalled());
        assertFalse(api.isWkAppSupportAPI());

        WkSDKParams login = new WkSDKParams("login");
        login.mPackageName = "com.example.shop";
        api.sendReq(login);
        Intent h5 = shadowOf(shop).getNextStartedActivity();
        assertEquals(H5AuthActivity.class.getName(), h5.getComponent().getClassName());
        assertEquals("com.example.shop", h5.getStringExtra("pkg"));

        // A connected Wi-Fi network is set before paying; the pay request is logged, and clicking
        // its dialog's positive button must queue exactly one download.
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
        // handleIntent reads what, retcode and data from the intent and hands the WkSDKResp to the
        // callback before returning, since answer is checked right after.
        api.handleIntent(new Intent().putExtra("what", "login").putExtra("retcode", 1).putExtra("data", "code"),
                resp -> answer[0] = resp);
        assertEquals("code", answer[0].mData);
    }

    /** the phone's media store, which scans the camera's file for an app targeting below 30: here it answers the file */
    @Implements(MediaStore.class)
    public static class MediaScanner extends ShadowMediaStore {
        /**
         * Returns a file URI for the scanned file, so the picker gets back a path it can read.
         */
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = MediaScanner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adConsoleAnswersItsPageAndUploadsAPickedPictureToTheCallback() throws Exception {
        // The server is started inside the test and stopped in finally, because only this test in
        // the class needs it.
        BackendServer.start();
        try {
            AdManagerActivity ad = Robolectric.buildActivity(AdManagerActivity.class,
                    new Intent().putExtra("data", Config.initUrl)).setup().get();
            WebView web = ad.findViewById(R.id.myWebview);
            assertEquals(Config.initUrl, shadowOf(web).getLastLoadedUrl());
            WebChromeClient chrome = shadowOf(web).getWebChromeClient();
            // Reaching 50 percent makes the console load a javascript: URL that defines
            // window.WKADAPI, the bridge the page calls through prompts.
            chrome.onProgressChanged(web, 50);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.WKADAPI=o"));

            String[] answer = new String[1];
            // The callback captures the string the console confirms the prompt with; each bridge
            // call answers a JSON object whose result field holds the return value.
            JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
            chrome.onJsPrompt(web, Config.initUrl, "{\"method\":\"getOsType\",\"types\":[],\"args\":[]}", "", result);
            assertEquals("android", new JSONObject(answer[0]).getString("result"));

            // the page asks for a photo scaled to 60x40; the camera (the test) writes it; the picker hands it back
            chrome.onJsPrompt(web, Config.initUrl, "{\"method\":\"customUploadCamera\",\"types\":[\"string\",\"string\"],"
                    + "\"args\":[\"showPic\",\"{\\\"width\\\":60,\\\"height\\\":40,\\\"cropFlag\\\":2}\"]}", "", result);
            // The console opens the picker for a result, the picker opens the camera for a result
            // with an output file, the test writes a 300x200 JPEG there, and the picker's result
            // code 1 carries the path back to the console.
            Intent pick = shadowOf(ad).getNextStartedActivityForResult().intent;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            SelectPicActivity picker = Robolectric.buildActivity(SelectPicActivity.class, pick).setup().get();
            Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
            Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
            assertEquals(1, shadowOf(picker).getResultCode());
            shadowOf(ad).receiveResult(pick, 1, shadowOf(picker).getResultIntent());

            // The upload finishes while the test sleeps, so this polls up to 600 times 50 ms,
            // about 30 seconds, idling the main looper until the console calls showPic.
            for (int i = 0; i < 600 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:showPic"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // Takes the URL from inside showPic('...'); the served picture must be 60 wide, the
            // width the page asked for, scaled from a 300x200 photo of the same 3:2 ratio.
            String url = shadowOf(web).getLastLoadedUrl().replaceAll("javascript:showPic\\('(.*)'\\)", "$1");
            try (InputStream in = new URL(url).openStream()) {
                Bitmap uploaded = BitmapFactory.decodeStream(in);
                assertEquals(60, uploaded.getWidth());
            }
        } finally {
            BackendServer.stop();
        }
    }

    /**
     * Opens the picker directly with a select type, a crop flag and the showPic callback, with
     * external storage reported as mounted.
     */
    private static SelectPicActivity picker(int selectType, int cropFlag) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(SelectPicActivity.class, new Intent().putExtra("selectType", selectType)
                .putExtra("cropFlag", cropFlag).putExtra("callback", "showPic")).setup().get();
    }

    /** the camera the picker opened writes the photo (or other bytes) to the file it was given */
    private static Intent shoot(SelectPicActivity picker, int width, int height) throws Exception {
        // A width of 0 writes bytes that are no image, for the undecodable path; any other width
        // writes a JPEG of that size.
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        if (width == 0) {
            photo.write("no picture".getBytes());
        } else {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(photo.toByteArray());
        }
        return camera;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = MediaScanner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureTakerAnswersCancelCropWithoutResultDataUnreadablePhotoAndShrinksKeepingTheRatio() throws Exception {
        // recreated after its process was killed: cancel, and it closes
        SelectPicActivity picker = Robolectric.buildActivity(SelectPicActivity.class).create(new Bundle()).get();
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultCode());

        picker = picker(1, 0);
        // A cancelled camera also ends the picker with result code 2.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultCode());

        // the cropper writes its file and answers with no intent
        picker = picker(1, 0);
        shadowOf(picker).receiveResult(shoot(picker, 300, 200), Activity.RESULT_OK, null);
        // The crop intent names its own output file; the cropper answers RESULT_OK with no data,
        // and the picker must still return that file's path with result code 1.
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                shadowOf(picker).getResultIntent().getStringExtra("uriPath"));

        // no app on the phone crops: cancel, and it closes
        picker = picker(1, 0);
        Intent camera = shoot(picker, 300, 200);
        // With activity checking on, starting the crop intent finds no activity to resolve it and
        // throws inside the picker, which must then close with code 2; checking is turned off
        // again so later pickers can start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultCode());

        // a photo that can't be decoded goes on as it is; a 4:3 photo shrinks to 720x540
        picker = picker(3, 0);
        camera = shoot(picker, 0, 0);
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                shadowOf(picker).getResultIntent().getStringExtra("uriPath"));
        picker = picker(3, 0);
        // 1200x900 is 4:3; the expected 720x540 keeps that ratio, both sides scaled by 0.6.
        shadowOf(picker).receiveResult(shoot(picker, 1200, 900), Activity.RESULT_OK, null);
        Bitmap shrunk = BitmapFactory.decodeFile(shadowOf(picker).getResultIntent().getStringExtra("uriPath"));
        assertEquals(720, shrunk.getWidth());
        assertEquals(540, shrunk.getHeight());
    }
}
