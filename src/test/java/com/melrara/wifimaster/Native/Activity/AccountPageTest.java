/*
 * Robolectric tests of the account page, reached by building MainActivity with a stored session
 * and clicking the setting tab. setUp fills the profile held by AccountManager before the screen
 * is built, so the header renders those values. Each row is clicked through click(), which idles
 * the main looper and pops the next started activity. The returned intent's component, or its web
 * URL extra, is then compared with the expected screen or page. Requests go to the local
 * BackendServer, which cannot supply everything a real profile carries.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.util.PermissionHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The account page, the home screen's third tab, with a stored session: its header from the profile the app holds,
 * and where each row leads.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    /**
     * The Robolectric application; its shadow records started activities and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The home screen with its third tab, the account page, selected.
     */
    private MainActivity host;

    /**
     * Singletons are reset first, so the user and profile set below are the only session state;
     * hostType 2 and level 3 make up the level line the header test checks.
     */
    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        BackendServer.start();
        WkUserInfo user = new WkUserInfo();
        user.mUHID = "10001";
        user.mUserToken = "token";
        WkApplication.getServer().setUserInfo(user);
        UserProfile profile = AccountManager.getInstance().getUserInfo();
        profile.nickname = "小王";
        profile.phoneNumber = "13812345678";
        profile.hostType = 2;
        profile.level = 3;
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the setting tab and idling brings the account page's views into the activity,
        // so later findViewById calls reach them.
        host.findViewById(R.id.tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click sees only the activity
     * its own click started, or null when none was started.
     */
    private Intent click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Throws a NullPointerException rather than failing cleanly when the click starts nothing.
     */
    private void assertOpens(int id, Class<?> screen) {
        assertEquals(screen.getName(), click(id).getComponent().getClassName());
    }

    /**
     * Web rows all open WebActivity and differ only in the URL carried in EXTRA_WEB_URL.
     */
    private void assertOpensPage(int id, String url) {
        Intent intent = click(id);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(AppConstants.EXTRA_WEB_URL));
    }

    @Test
    public void headerShowsTheProfile() {
        assertEquals("小王", text(R.id.txt_pagesetting_login));
        // The number keeps its first 3 and last 4 digits: 13812345678 shows as 138****5678.
        assertEquals("138****5678", text(R.id.txt_pagesetting_phone));
        assertEquals("商户 LV 3", text(R.id.txt_pagesetting_lv));
        assertEquals("热点主人 版本 1.0", text(R.id.txt_version_settings));
        // The remove-share row is hidden for this profile.
        assertEquals(View.GONE, host.findViewById(R.id.layout_remove_share).getVisibility());
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        assertOpens(R.id.img_pagesetting_edit, EditUserInfoActivity.class);
        assertOpens(R.id.img_pagesetting_head, EditUserInfoActivity.class);
        assertOpens(R.id.img_pagesetting_check, CheckInActivity.class);
        assertOpens(R.id.layout_account_feedback, FeedbackActivity.class);
        // Safety feedback opens the feedback screen with type "3" rather than a screen of its own.
        assertEquals("3", click(R.id.layout_safety_feedback).getStringExtra("type"));
        assertOpens(R.id.layout_account_safety, AccountSafeActivity.class);
        assertOpens(R.id.layout_permission, PermissionsActivity.class);
        assertOpensPage(R.id.layout_cancel_share_hotspot, AppConstants.getCancelHotspotShareUrl());
        assertOpensPage(R.id.layout_account_question, AppConstants.getWebHost() + "/dist/view/h5_faq.html");
        assertOpensPage(R.id.layout_account_privacy, AppConstants.getPrivacyUrl());
        assertOpensPage(R.id.layout_account_agreement, AppConstants.getAgreementUrl());
        assertOpensPage(R.id.layout_account_userinfo_collect_explain, AppConstants.getInfoCollectionUrl());
        assertOpensPage(R.id.layout_account_third_services_usage, AppConstants.getThirdPartyServicesUrl());

        // Granting the required permissions first makes the share row open ShareWifiActivity
        // instead of asking for them.
        shadowOf(app).grantPermissions(PermissionHelper.requiredPermissions);
        assertOpens(R.id.layout_share_hotspot, ShareWifiActivity.class);

        click(R.id.layout_account_update);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // the mall's address comes with a fresh profile, which the stand-in can't give
        host.findViewById(R.id.layout_account_point).performClick();
        // Polls up to 200 times, each a 10 ms real sleep plus 50 ms of looper clock, until the
        // mall failure toast appears.
        for (int i = 0; i < 200 && !"商城打开失败，请重试...".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("商城打开失败，请重试...", ShadowToast.getTextOfLatestToast());
        // After the failure no screen was started, so the mall page never opens.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
