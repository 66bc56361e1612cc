/*
 * Drives the audit result page and the POI editor it can hand over to, under Robolectric, with a
 * local back-end server started fresh for each test. Each test builds an ApRecord with audit(),
 * launches AuditStatActivity with it in the "data" extra through result(), and then checks views,
 * the next started intent or the latest toast. editor() joins the two screens: it checks that the
 * result page finished and started POIEditorActivity, then builds the editor from that same
 * intent. Asynchronous work is awaited with waitFor, which alternates real sleeps with draining
 * the main looper so that back-end answers posted to the main thread get delivered.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.PhotoPicker;
import com.melrara.wifimaster.Native.Activity.View.POIPage.PoiEditorFragment;
import com.melrara.wifimaster.Native.Activity.View.POIPage.PoiSampleFragment;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** An audit's result page, and for a record waiting for more information the POI editor with its form. */
@RunWith(RobolectricTestRunner.class)
public class AuditResultTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared first so no state from an earlier test carries over; the server
        // is started before the application is readied.
        Singletons.reset();
        BackendServer.start();
        WifiMasterApplication.getInstance().onAppReady();
    }

    @After
    public void tearDown() {
        // Pairs with the start() in setUp so every test gets its own server run.
        BackendServer.stop();
    }

    /**
     * The ssid, apId and bssid are fixed because the assertions look for exactly these values;
     * only status and claimType vary between tests.
     */
    static ApRecord audit(int status, int claimType) {
        ApRecord record = new ApRecord();
        record.ssid = "Cafe";
        record.apId = "ap-7";
        record.bssid = "00:11:22:33:44:55";
        record.status = status;
        record.claimType = claimType;
        return record;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the first sleep, so one that already holds costs
        // nothing; otherwise it runs up to 400 rounds of 50 ms, about 20 s of real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Draining the main looper after each sleep lets callbacks that background threads
            // posted actually run; without it the condition could never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        // Null when no toast has been shown yet, so callers can compare with equals on a constant
        // without a null check.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static Fragment shown(POIEditorActivity editor) {
        // Pending fragment transactions are committed before the lookup; without this a fragment
        // switch just triggered by a click would still report the old fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return editor.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private static AuditStatActivity result(ApRecord record) {
        Intent intent = new Intent().putExtra("data", record);
        // setup() runs create, start and resume, so the record is already rendered when the
        // activity is returned.
        return Robolectric.buildActivity(AuditStatActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** an audit waiting for more information (status 2) goes on to the POI editor */
    private static POIEditorActivity editor(ApRecord record) {
        AuditStatActivity audit = result(record);
        // For a status-2 record the result page does not stay open: it finishes during setup and
        // starts the editor instead.
        assertTrue(audit.isFinishing());
        Intent next = shadowOf(audit).getNextStartedActivity();
        assertEquals(POIEditorActivity.class.getName(), next.getComponent().getClassName());
        // The editor is built from the exact intent the result page sent, so every extra it
        // carries reaches the editor unchanged.
        return Robolectric.buildActivity(POIEditorActivity.class, next).setup().get();
    }

    @Test
    public void theResultPageShowsTheAuditAndOpensTheEditorOfASharedHotspot() {
        // A status-1, claimType-2 record gives the pending title and result text, and its bssid is
        // shown in the MAC field.
        AuditStatActivity pending = result(audit(1, 2));
        assertEquals("等待审核", text(pending, R.id.txt_toolbar_title));
        assertEquals("追回申请已提交成功", text(pending, R.id.txt_pageshare_result));
        assertEquals("00:11:22:33:44:55", text(pending, R.id.pageaudit_result_wifi_mac));

        AuditStatActivity shared = result(audit(4, 1));
        assertEquals("热点分享成功", text(shared, R.id.txt_pageshare_result));
        // With status 4 the settings button starts EditAPInfoActivity with a TWifiInfo that
        // carries the record's apId and bssid.
        shared.findViewById(R.id.btn_pageshare_setting).performClick();
        Intent edit = shadowOf(shared).getNextStartedActivity();
        assertEquals(EditAPInfoActivity.class.getName(), edit.getComponent().getClassName());
        TWifiInfo hotspot = (TWifiInfo) edit.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        assertEquals("ap-7", hotspot.apId);
        assertEquals("00:11:22:33:44:55", hotspot.bssid);
    }

    @Test
    public void theEditorShowsItsFormAndTheSamplePage() {
        POIEditorActivity editor = editor(audit(2, 1));
        Fragment form = shown(editor);
        assertTrue(form instanceof PoiEditorFragment);
        assertEquals("Cafe", ((TextView) editor.findViewById(R.id.poi_txt_ssid)).getText().toString());
        // The sample link swaps PoiSampleFragment into the same placeholder as the form, and the
        // close button swaps the form back.
        editor.findViewById(R.id.poi_txt_sample).performClick();
        assertTrue(shown(editor) instanceof PoiSampleFragment);
        editor.findViewById(R.id.poi_btn_sample_close).performClick();
        assertTrue(shown(editor) instanceof PoiEditorFragment);
    }

    @Test
    public void submittingUploadsThePhotoAndSendsTheShopToTheBackEnd() throws Exception {
        POIEditorActivity editor = editor(audit(2, 1));
        Fragment form = shown(editor);
        // With the name empty, the submit is refused by a toast; the request list checked later
        // begins with the upload, so this refusal sent nothing.
        editor.findViewById(R.id.poi_btn_submit).performClick();
        waitFor(() -> "请输入店铺名称".equals(toast()));
        ((EditText) editor.findViewById(R.id.poi_edit_name)).setText("街角咖啡");
        // Three bytes are written to the path PhotoPicker reports, then the form is told the pick
        // succeeded with no data intent, as if the picker had returned after storing the file
        // there.
        Files.write(Paths.get(PhotoPicker.getHeadPhotoPath()), new byte[]{1, 2, 3});
        form.onActivityResult(0, Activity.RESULT_OK, null);
        editor.findViewById(R.id.poi_btn_submit).performClick();
        // the photo is stored, the shop request has a blank pid: the stand-in refuses it and the form says so
        waitFor(() -> "提交失败，请稍后再试".equals(toast()));
        List<BackendServer.Request> requests = BackendServer.requests();
        // Order matters: the photo upload is request 0 and the shop request is request 1. Only the
        // URL paths are compared, because the hosts come from the constants.
        assertEquals(Uri.parse(AppConstants.FILE_UPLOAD_URL).getPath(), requests.get(0).path);
        assertEquals(Uri.parse(AppConstants.API_URL).getPath(), requests.get(1).path);
        // After the failure toast the form is still the fragment shown, so the user can submit
        // again.
        assertTrue(shown(editor) instanceof PoiEditorFragment);
    }
}
