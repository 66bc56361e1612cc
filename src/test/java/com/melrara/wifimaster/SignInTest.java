/*
 * Drives LoginActivity's sign-in through the hotspot-key app. With the app registered in the
 * package manager, agreeing to the terms sends an init intent back to LoginActivity before the
 * app's auth screen opens; the app's answer returns through WkEntryActivity, and the resumed login
 * screen then calls the back end. Without the app, the not-installed screen opens. Started
 * activities are taken one at a time, in order, through StartChainTest.nextActivity.
 */
package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import backend.BackendServer;

import com.bluefay.util.PrefUtils;
import com.elbebex.auth.ui.AuthActivity;
import com.elbebex.sdk.openapi.WkAPIImpl;
import com.melrara.wifimaster.Base.WkAppNoInstalled;
import com.melrara.wifimaster.Base.WkEntryActivity;
import com.melrara.wifimaster.Native.Activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProgressDialog;

/** Sign-in through the hotspot-key app: the init hand-off, the app's answer, the app missing. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** puts the hotspot-key app stand-in (stubs/com/elbebex/auth/ui/AuthActivity) on the phone */
	private void installHotspotKeyApp() {
		// Registers a package and its auth activity under WkAPIImpl's names, so the login code
		// finds the app installed and can resolve its auth screen.
		PackageInfo info = new PackageInfo();
		info.packageName = WkAPIImpl.WK_PACKAGE_NAME;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = WkAPIImpl.WK_PACKAGE_NAME;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		pm.addActivityIfNotPresent(new ComponentName(WkAPIImpl.WK_PACKAGE_NAME, WkAPIImpl.WK_AUTH_ACTIVITY));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		return StartChainTest.nextActivity();
	}

	@Test
	public void agreeingHandsOverThroughTheAppAndSendsTheRequest() {
		installHotspotKeyApp();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		StartChainTest.shownAgreement().findViewById(R.id.agree).performClick();
		// The progress dialog stays up until the hand-off intent is delivered back to
		// LoginActivity through newIntent; only then does the app's auth activity start.
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		idle();
		Intent handOff = next();
		assertEquals(LoginActivity.class.getName(), handOff.getComponent().getClassName());
		assertEquals(4373, handOff.getIntExtra("initProcess", 0));
		login.newIntent(handOff);
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertEquals(WkAPIImpl.WK_AUTH_ACTIVITY, next().getComponent().getClassName());
	}

	@Test
	public void theAppsAnswerComesBackThroughTheEntryIntoRegisterUser() throws Exception {
		// The agreement flag is set first, so the key button goes straight to the app instead of
		// showing the agreement.
		PrefUtils.setBooleanValue("user_login_agree", true);
		installHotspotKeyApp();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.login_btn_key).performClick();
		// AuthActivity and then WkEntryActivity are each built from the intent the previous screen
		// started, which carries the answer along; isHandled confirms the entry passed it on.
		Robolectric.buildActivity(AuthActivity.class, next()).setup();
		Robolectric.buildActivity(WkEntryActivity.class, next()).setup();
		assertTrue(WkEntryActivity.isHandled());
		BackendServer.start();
		try {
			// Resuming the login screen picks up the handled answer, moves the pager to its second
			// page and sends the request.
			login.pause().resume();
			ViewPager frame = login.get().findViewById(R.id.viewpager_login_frame);
			assertEquals(1, frame.getCurrentItem());
			AlertDialog failed = null;
			// Polls up to 200 times 50 ms, about 10 seconds, for a showing dialog with the
			// login-failed title, since the request completes while the test sleeps; after it the
			// pager must be back on its first page and the server must have recorded a request.
			for (int i = 0; i < 200 && failed == null; i++) {
				Thread.sleep(50);
				idle();
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				if (latest != null && latest.isShowing() && "登录失败".equals(String.valueOf(shadowOf(latest).getTitle()))) {
					failed = latest;
				}
			}
			assertTrue(failed != null);
			assertEquals(0, frame.getCurrentItem());
			assertFalse(BackendServer.requests().isEmpty());
		} finally {
			BackendServer.stop();
		}
	}

	@Test
	public void withoutTheAppTheNotInstalledScreenOpens() {
		PrefUtils.setBooleanValue("user_login_agree", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_btn_key).performClick();
		assertEquals(WkAppNoInstalled.class.getName(), next().getComponent().getClassName());
	}
}
