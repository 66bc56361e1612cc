/*
 * Robolectric tests of the screens behind the account page, each run with a logged-in user 10001
 * installed in setUp. Tests that need the local BackendServer start it themselves. The others call
 * answer() to run a loopback HttpServer on the back end's port, which replies with fixed JSON in
 * request order and counts requests in asked. waitFor alternates short real sleeps with advancing
 * the main looper, because results arrive from worker threads and are posted back. Started
 * activities are popped from the shadowed application, then built with Robolectric when a test
 * continues on that screen.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Native.Struct.MessageInfo;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.CacheDao;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.TheThird.CropImage.CropActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The account page's screens with a stored session: the back end stand-in gets their requests, except where
 * the test gives the back end's answers itself (a loopback server at the back end's address).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class AccountScreensTest {

    /**
     * The Robolectric application, used for the cache directory, the data layer and the shadow of
     * started activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts requests the loopback server has answered; it picks each answer and lets the paging
     * test check that no request was repeated.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Stays null unless answer() ran, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    /**
     * Unlike the other test classes, no server starts here; each test chooses BackendServer or
     * answer().
     */
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        WkUserInfo user = new WkUserInfo();
        user.mUHID = "10001";
        user.mUserToken = "token";
        WkApplication.getServer().setUserInfo(user);
        WkApplication.getServer().init();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    /** the back end answers the requests in the order given, the last one from then on */
    private void answer(String... answers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(AppConstants.SERVER_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            // The request body is read and discarded; the answer depends only on how many requests
            // came before.
            exchange.getRequestBody().readAllBytes();
            // getAndIncrement runs on the server's thread and is atomic; with two answers,
            // requests 0, 1, 2, 3 get answers 0, 1, 1, 1.
            byte[] body = answers[Math.min(asked.getAndIncrement(), answers.length - 1)].getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact body length, so the client reads the whole JSON and no
            // more.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Up to 400 rounds of 10 ms sleep and 50 ms of looper clock, about four seconds of real time
     * and twenty of looper time; unlike the other tests' helpers, this one asserts itself.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns null when no toast was shown; a plain toast's view is the TextView, while the app's
     * own layout keeps its text in toast_unit.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view instanceof TextView ? ((TextView) view).getText().toString()
                : ((TextView) view.findViewById(R.id.toast_unit)).getText().toString();
    }

    /**
     * Pops the next started activity, so two calls in a row see two different starts; returns null
     * when nothing was started.
     */
    private static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkInIsRefusedByTheStandInAndCanBeTriedAgain() throws Exception {
        BackendServer.start();
        CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        // the stand-in can't route the award list (blank pid): no awards
        waitFor(() -> activity.findViewById(R.id.txt_checkin_noaward).getVisibility() == View.VISIBLE);
        // Counting before the click lets the test prove the click sent exactly one request.
        int before = BackendServer.requests().size();

        Button checkIn = activity.findViewById(R.id.btn_checkin_check);
        checkIn.performClick();
        waitFor(() -> "签到失败".equals(toastText()));
        assertEquals(before + 1, BackendServer.requests().size());
        // After the refusal the button keeps its label and stays enabled, so check-in can be tried
        // again.
        assertEquals("签到", checkIn.getText().toString());
        assertTrue(checkIn.isEnabled());

        activity.findViewById(R.id.txt_checkin_rules).performClick();
        assertEquals(AwardRulesActivity.class.getName(), nextStarted());
        // The rules screen is built directly because the popped intent only shows that it would
        // start.
        AwardRulesActivity rules = Robolectric.buildActivity(AwardRulesActivity.class).setup().get();
        rules.findViewById(R.id.txt_award_checkin).performClick();
        assertEquals(AppConstants.getWebHost() + "/dist/view/h5_priv_checkin.html",
                shadowOf((android.webkit.WebView) rules.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void anAwardIsClaimedAndMyAwardsOpenTheMall() throws Exception {
        // One cash award at level 2 with bonus 500, which the row shows as 5, so the bonus is
        // divided by 100.
        String award = "{\"retCd\":\"0\",\"cash\":[{\"level\":\"2\",\"bonus\":\"500\"}]}";
        // Answers go out in request order, and every request after the sixth gets the award list
        // again.
        answer(award, "{\"retCd\":\"-1\"}", "{\"retCd\":\"0\"}", "{\"retCd\":\"0\"}", "{\"retCd\":\"-1\"}", award);
        // Set on the held profile, so opening the mall needs no fresh profile from the back end.
        AccountManager.getInstance().getUserInfo().pointMarketUrl = "http://127.0.0.1/mall";
        CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_checkin);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("5元人民币", ((TextView) row.findViewById(R.id.listitem_myaward_txtcontent)).getText().toString());
        assertEquals("点击领取", ((TextView) row.findViewById(R.id.listitem_myaward_btngo)).getText().toString());

        row.findViewById(R.id.listitem_myaward_btngo).performClick();
        // The claim's toast comes from a worker thread, so it is awaited like the list.
        waitFor(() -> "元".equals(toastText()));
        // claimed: the list is loaded again, empty now
        waitFor(() -> activity.findViewById(R.id.txt_checkin_noaward).getVisibility() == View.VISIBLE);
        // After the claim the award counter shows 0.
        assertEquals("0", text(activity, R.id.txt_checkin_award));

        activity.findViewById(R.id.txt_checkin_myaward).performClick();
        assertEquals(MyAwardActivity.class.getName(), nextStarted());
        // Built directly; it loads its list from the loopback server, which by now answers every
        // request with the award list.
        MyAwardActivity awards = Robolectric.buildActivity(MyAwardActivity.class).setup().get();
        ListView awardList = awards.findViewById(R.id.listview_myaward);
        waitFor(() -> awardList.getChildCount() == 1);
        awardList.getChildAt(0).findViewById(R.id.listitem_myaward_btngo).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The mall opens in WebActivity at the URL set on the profile.
        assertEquals("http://127.0.0.1/mall", web.getStringExtra(AppConstants.EXTRA_WEB_URL));
    }

    @Test
    public void messagesShowFromTheCacheAndOneIsMarkedRead() throws Exception {
        BackendServer.start();
        // m1 and m2 are cached before the screen starts, so the list can show them without the
        // back end.
        cacheTwoMessages();
        DataInterface data = DataInterface.getInstance(context);

        MsgListActivity activity = Robolectric.buildActivity(MsgListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_msglist_list);
        // newest first; the stand-in refuses the newer page, so the cached ones stay
        waitFor(() -> BackendServer.requests().size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        // m2 has the later time, so it is the first row, and it is unread.
        assertEquals("消息2", ((TextView) first.findViewById(R.id.listitem_msglist_desc)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.listitem_msglist_redpoint).getVisibility());

        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The red point goes at once in the row, while the cache is updated off the main thread
        // and so is awaited.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.listitem_msglist_redpoint).getVisibility());
        waitFor(() -> data.getCachedMsg(null, "20").get(0).read);

        // back goes up to the home screen
        activity.onBackPressed();
        // Back starts MainActivity and finishes this screen, rather than only closing it.
        Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackNeedsATextAndGoesToTheAnalyticsAgent() throws Exception {
        // Type "3" picks the toolbar title asserted below.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(context, FeedbackActivity.class).putExtra("type", "3")).setup().get();
        assertEquals("个人信息安全投诉与举报", text(activity, R.id.txt_toolbar_title));
        ((EditText) activity.findViewById(R.id.edit_feedback_contact)).setText("13800000000");
        activity.findViewById(R.id.btn_feedback_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入反馈意见", toastText());
        // An empty content stops the submit before anything reaches the analytics log.
        assertTrue(ShadowLog.getLogsForTag("analytics").stream().noneMatch(log -> log.msg.startsWith("feedback ")));

        ((EditText) activity.findViewById(R.id.edit_feedback_content)).setText("地图打不开");
        activity.findViewById(R.id.btn_feedback_submit).performClick();
        // Three seconds of looper clock let the delayed toast and finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowLog.getLogsForTag("analytics").stream()
                .anyMatch(log -> log.msg.equals("feedback phone=13800000000 device=3 content=地图打不开")));
        assertEquals("感谢你的反馈", toastText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletedAccountReturnsToLoginWithTheSessionCleared() throws Exception {
        BackendServer.start();
        // hostType 2 is set before the screens are built, so they read it from the held profile.
        AccountManager.getInstance().getUserInfo().hostType = 2;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountSafeActivity safe = Robolectric.buildActivity(AccountSafeActivity.class).setup().get();
        safe.findViewById(R.id.layout_help).performClick();
        assertEquals(AccountSafeHelpActivity.class.getName(), nextStarted());
        safe.findViewById(R.id.layout_delete).performClick();
        assertEquals(AccountSafeDeleteActivity.class.getName(), nextStarted());

        ActivityController<AccountSafeDeleteActivity> controller = Robolectric.buildActivity(AccountSafeDeleteActivity.class).setup();
        AccountSafeDeleteActivity activity = controller.get();
        activity.findViewById(R.id.btn_apply).performClick();
        // the user leaves the app while the request runs, and comes back
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> activity.findViewById(R.id.btn_exit) != null);
        controller.restart().resume();
        // The server recorded deletion of user 10001, and the app is logged out.
        assertEquals(List.of("10001"), BackendServer.deletedAccounts());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // the logout broadcast closed the home screen; this one stays for its exit button
        assertTrue(home.isFinishing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_exit).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Exit starts LoginActivity with FLAG_ACTIVITY_CLEAR_TASK, so no screen of the deleted
        // session is left.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void permissionRowsAskFirstThenClearTheCache() throws Exception {
        // A file under the cache directory, whose removal proves that the cache was cleared.
        File cached = new File(context.getCacheDir(), "web/page.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The rows sit in the first child of the first child of the content view: three rows, of
        // which index 1 is the camera.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        rows = (ViewGroup) rows.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        ViewGroup camera = (ViewGroup) rows.getChildAt(1);
        assertEquals("相机权限", ((TextView) camera.getChildAt(0)).getText().toString());
        assertEquals("去设置", ((TextView) camera.getChildAt(1)).getText().toString());

        camera.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.settings_pref_dialog_camera_msg),
                shadowOf(dialog).getMessage().toString());
        // Confirming the camera dialog leads to clearing the cache, done off the main thread, so
        // the file's removal is awaited.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !cached.exists());
    }

    @Test
    @Config(application = WifiMasterApplication.class)
    public void profileEditUploadsTheNewHeadAndTakesTheRefusal() throws Exception {
        // The application is switched for this test only, and onAppReady must run before any
        // screen is built.
        WifiMasterApplication.getInstance().onAppReady();
        BackendServer.start();
        // With the camera permission granted, the head click shows the photo popup rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AccountManager.getInstance().getUserInfo().nickname = "小王";
        EditUserInfoActivity activity = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        assertEquals("小王", text(activity, R.id.edit_edituser_nickname));
        ((EditText) activity.findViewById(R.id.edit_edituser_nickname)).setText("老王");

        activity.findViewById(R.id.img_edituser_head).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 60×40 JPEG is written to the cache, so the picker's result points at a real, decodable
        // image.
        File picture = new File(context.getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker result feeds the crop screen, whose result is fed back in turn, the order the
        // app expects.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        cropper.findViewById(R.id.btn_crop_ok).performClick();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        activity.findViewById(R.id.btn_edituser_save).performClick();
        waitFor(() -> "保存失败，请稍后重试".equals(toastText()));
        // the head was stored, the profile request refused: the profile stays
        assertEquals(AppConstants.IMAGE_UPLOAD_URL, AppConstants.SERVER_URL + BackendServer.requests().get(0).path);
        assertEquals(2, BackendServer.requests().size());
        // The refusal leaves the held nickname unchanged and the screen open.
        assertEquals("小王", AccountManager.getInstance().getUserInfo().nickname);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stoppingAtTheEndTwiceBeforeTheOlderMessagesComeAddsThemOnce() throws Exception {
        cacheTwoMessages();
        // The first answer is the newest page, holding m3; the second is the older page, holding
        // m0, and every later request would get it again.
        answer("{\"retCd\":\"0\",\"\":[{\"messageId\":\"m3\",\"createDt\":\"1700000000003\",\"msg\":\"消息3\"}]}",
                "{\"retCd\":\"0\",\"\":[{\"messageId\":\"m0\",\"createDt\":\"1600000000000\",\"msg\":\"更早的消息\"}]}");
        MsgListActivity activity = Robolectric.buildActivity(MsgListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_msglist_list);
        // the newest page is in and all three rows show
        waitFor(() -> list.getChildCount() == 3);
        // Two idle scroll events arrive before the older page, so the second must not start a
        // second load.
        activity.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        activity.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() >= 4);
        // The extra wait gives a duplicate load the time to arrive, if one had started, before the
        // count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
        // Exactly two requests, the newest page and one older page, so the older messages were
        // added once.
        assertEquals(2, asked.get());
    }

    /** messages m1 and m2 ("消息1", "消息2") in the local cache */
    private void cacheTwoMessages() {
        ArrayList<MessageInfo> cached = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            MessageInfo message = new MessageInfo();
            message.id = "m" + i;
            message.time = String.valueOf(1700000000000L + i);
            message.content = "消息" + i;
            cached.add(message);
        }
        new CacheDao(context).saveMessages(cached);
    }
}
