/*
 * Robolectric tests that drive MainActivity, the home screen, against the local BackendServer with
 * a logged-in user set up before each test. They reach the screen three ways: through
 * WelcomeActivity, through LoginActivity asking for a page, or by building it directly with
 * startMain. Work the app does off the main thread is awaited with waitFor, which alternates real
 * sleeps with main-looper idling. Started activities are read back through
 * StartChainTest.nextActivity and the shadowed application. Each test relies on setUp resetting
 * the singletons, so no state carries over between tests.
 */
package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WelcomeActivity;
import com.melrara.wifimaster.Native.Activity.LoginActivity;
import com.melrara.wifimaster.Native.Activity.MainActivity;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;
import com.melrara.wifimaster.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The home screen: its pages, start page, role choice, profile and push reports, session broadcasts, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The Robolectric application, used for the key-value store and for sending broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Resets the singletons, starts the server, then installs user u1 with token t1 so every
	 * screen sees a stored session; the order matters because the reset would otherwise drop the
	 * user.
	 */
	@Before
	public void setUp() throws Exception {
		Singletons.reset();
		BackendServer.start();
		WkUserInfo user = new WkUserInfo();
		user.mUHID = "u1";
		user.mUserToken = "t1";
		WkApplication.getServer().setUserInfo(user);
	}

	/**
	 * Stops the server started in setUp after every test, whatever the test's outcome.
	 */
	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * Runs the tasks already posted to the main looper, so posted UI updates and delivered
	 * broadcasts have taken effect before an assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the app's worker threads run until done holds */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows up to 200 rounds of 50 ms, about ten seconds; the sleep lets worker threads
		// progress and idle() runs what they posted to the main thread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Returns the last check instead of asserting, so callers wrap it in assertTrue.
		return done.getAsBoolean();
	}

	/**
	 * A stored hostType separates this from the new-user case below, where a missing hostType
	 * brings up the role dialog over the screen.
	 */
	private MainActivity startMain(Intent intent) {
		StoreProvider.getStore(app).put("hostType", "1");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void storedSessionOpensHotspotPageAndTabsShowTheOthers() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Answering the welcome screen with true makes it start the next screen, whose intent is
		// then used to build MainActivity.
		StartChainTest.answer(welcome, true);
		MainActivity main = startMain(StartChainTest.nextActivity());
		ViewPager pager = main.findViewById(R.id.viewpager_main);
		// Page 0 is the hotspot page; the merchant and setting tabs move the pager to pages 1 and
		// 2.
		assertEquals(0, pager.getCurrentItem());
		main.findViewById(R.id.tab_merchant).performClick();
		assertEquals(1, pager.getCurrentItem());
		main.findViewById(R.id.tab_setting).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.tab_setting).isSelected());
	}

	@Test
	public void loginOpensThePageItAsksFor() {
		// openMainActivity(1) asks for page 1, and that request travels in the intent handed to
		// startMain.
		Robolectric.buildActivity(LoginActivity.class).setup().get().openMainActivity(1);
		MainActivity main = startMain(StartChainTest.nextActivity());
		// Advances the main looper clock by 100 ms, so work posted with a delay up to that time
		// has run before the page is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem());
	}

	@Test
	public void newUserChoosesRoleWhichTheRefusingBackEndLeavesUnset() throws Exception {
		// Built without startMain, so no hostType is stored and the role dialog is the latest
		// dialog.
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog role = ShadowDialog.getLatestDialog();
		assertTrue(role.isShowing());
		role.findViewById(R.id.login_commercial).performClick();
		role.findViewById(R.id.btn_ok).performClick();
		// The upload runs off the main thread, so the failure toast is awaited rather than checked
		// at once.
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("上传用户类型信息失败", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		// After the refusal the dialog stays open and hostType is still absent, so the user must
		// choose again.
		assertTrue(role.isShowing());
		assertNull(StoreProvider.getStore(app).get("hostType"));
	}

	@Test
	public void pushIdIsReported() throws Exception {
		// With a stored push id, create() alone leads to a request; the test checks only that at
		// least one request reached the server.
		StoreProvider.getStore(app).put("pushId", "p1");
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(waitFor(() -> !BackendServer.requests().isEmpty()));
	}

	@Test
	public void resumeAndStatusBroadcastShowTheUnreadCountOnTheAccountTab() throws Exception {
		// The count is set on the profile before the screen starts, so resuming the screen is what
		// shows 5 on the badge.
		AccountManager.getInstance().getUserInfo().msgUnreadCount = 5;
		TextView badge = startMain(null).findViewById(R.id.txt_tab_badge);
		assertTrue(waitFor(() -> "5".contentEquals(badge.getText())));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The status broadcast carries 3, which replaces the 5; idle() is needed because the
		// receiver runs on the main looper.
		app.sendBroadcast(new Intent(AppConstants.ACTION_UPDATE_STATUS).putExtra(AppConstants.EXTRA_STATUS, 3));
		idle();
		assertEquals("3", badge.getText().toString());
	}

	@Test
	public void lostSessionReturnsToLogin() {
		// Each action gets a fresh MainActivity, and each must start LoginActivity with
		// FLAG_ACTIVITY_CLEAR_TASK and finish the home screen.
		for (String action : new String[] { AppConstants.ACTION_KICKED_OFFLINE, AppConstants.ACTION_LOGIN_EXPIRED }) {
			MainActivity main = startMain(null);
			AppUtils.sendAction(main, action);
			idle();
			Intent next = StartChainTest.nextActivity();
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void secondBackWithinOneAndAHalfSecondsExitsTheApp() {
		// A second live activity shows that exiting finishes every activity, not just the home
		// screen.
		LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainActivity main = startMain(null);
		main.onBackPressed();
		// 1600 ms passes between the first two presses, past the 1.5 s window, so the second press
		// counts as a first one again: toast and no exit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The third press follows at once, inside the window, so the app exits.
		main.onBackPressed();
		idle();
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
	}
}
