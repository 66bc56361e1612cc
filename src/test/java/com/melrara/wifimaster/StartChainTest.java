/*
 * Drives the app's first screens under Robolectric. It builds WelcomeActivity, answers its
 * permission request through the shadow activity, and follows the intents the launcher starts. It
 * then checks LoginActivity's agreement dialog and where its buttons and link lead. The static
 * helpers read shadow state of the application, its started-activity queue and the shown dialogs,
 * so each step idles the main looper before the next check. The session test logs out in finally,
 * so the launch that follows and any later test start with no stored user.
 */
package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.melrara.wifimaster.Base.WelcomeActivity;
import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.LoginActivity;
import com.melrara.wifimaster.Native.Activity.SimpleBrowserActivity;
import com.melrara.wifimaster.Native.Activity.dialog.AgreementDialog;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.util.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Set;

/** The start chain: launcher and permission gate, login screen, agreement and privacy dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** answers the activity's last permission request as the user would */
	static ShadowActivity.PermissionsRequest answer(Activity activity, boolean grant) {
		// This requires that the activity has already asked for permissions: with no request this
		// is null and the next line throws, so launch checks first.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (grant) {
			// Granting on the application makes the activity's own later permission checks agree
			// with the result array; a denial leaves them missing.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same answer. For example, three permissions denied
		// give the array {-1, -1, -1}.
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// This runs whatever the callback posted, such as a dialog or an activity start, before
		// the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	/** the next activity the app started, past the platform's permission screen */
	static Intent nextActivity() {
		Intent intent;
		// getNextStartedActivity consumes one entry per call. Permission requests sit in the same
		// queue under ACTION_REQUEST_PERMISSIONS, so they are skipped until a real start is found
		// or the queue is empty (null).
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
		return intent;
	}

	static AgreementDialog shownAgreement() {
		// Every dialog recorded as shown is checked, not only the latest one, and only a
		// still-showing AgreementDialog counts. A null result is how the tests tell that agreeing
		// dismissed the dialog or that it was not shown again.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AgreementDialog && dialog.isShowing()) {
				return (AgreementDialog) dialog;
			}
		}
		return null;
	}

	/** starts the launcher, grants what it asks for and answers what it opens */
	private Intent launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// A request exists only when something is missing. While it is open, nothing may have been
		// started, so the gate holds the user on the launcher.
		if (shadowOf(welcome).getLastRequestedPermission() != null) {
			assertNull(nextActivity());
			answer(welcome, true);
		}
		// Once the gate is passed, the launcher finishes itself. The intent returned below is
		// where it sent the user.
		assertTrue(welcome.isFinishing());
		return nextActivity();
	}

	@Test
	public void launcherWithoutSessionOpensLoginWithAgreement() {
		Intent next = launch();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen is built from the launcher's own intent, so it gets whatever extras the
		// launcher passed.
		Robolectric.buildActivity(LoginActivity.class, next).setup();
		assertNotNull(shownAgreement());
	}

	@Test
	public void storedSessionOpensMainUntilLogout() {
		WkUserInfo user = new WkUserInfo();
		user.mUHID = "10001";
		user.mUserToken = "token";
		// A user info with a uhid and a token on the server object is what makes the launcher
		// choose the main screen.
		WkApplication.getServer().setUserInfo(user);
		try {
			assertEquals("com.melrara.wifimaster.Native.Activity.MainActivity", launch().getComponent().getClassName());
		} finally {
			// The logout runs in finally, so the session is cleared even when the assertion above
			// fails.
			AccountManager.getInstance().logout(app);
		}
		// The same launch after the logout routes back to login.
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void refusedPermissionsAreAskedAgainOnCancel() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowActivity.PermissionsRequest first = answer(welcome, false);
		// A denial makes the launcher show a rationale dialog instead of moving on.
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rationale.isShowing());
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The cancel button issues a fresh request, a different object from the answered one, and
		// still starts nothing.
		assertNotSame(first, shadowOf(welcome).getLastRequestedPermission());
		assertNull(nextActivity());
	}

	@Test
	public void grantedInTheSettingsTheLauncherGoesOnWhenItResumes() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		answer(controller.get(), false);
		// The positive button sends the user to the app's details screen in the system settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
		// A resume re-checks the permissions; with them still missing, nothing is started.
		controller.pause().resume();
		assertNull(nextActivity());
		// This grants the permissions directly, as the user would in the settings screen, so the
		// next resume passes the gate.
		shadowOf(app).grantPermissions(PermissionHelper.requiredPermissions);
		controller.pause().resume();
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void acceptedAgreementIsRememberedOnNextStart() {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Agreeing must dismiss the dialog, and a second LoginActivity must not show it again, so
		// the acceptance persists beyond the first instance.
		shownAgreement().findViewById(R.id.agree).performClick();
		assertNull(shownAgreement());
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertNull(shownAgreement());
	}

	@Test
	public void agreementLinkOpensTheBrowserOnTheAgreementPage() {
		Robolectric.buildActivity(LoginActivity.class).setup();
		TextView content = shownAgreement().findViewById(R.id.tv_agree_content);
		Spanned text = (Spanned) content.getText();
		// The first clickable span in the agreement text is the link that starts the browser
		// screen.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
		Intent browser = nextActivity();
		assertEquals(SimpleBrowserActivity.class.getName(), browser.getComponent().getClassName());
		SimpleBrowserActivity activity = Robolectric.buildActivity(SimpleBrowserActivity.class, browser).setup().get();
		// Idling lets the page load that the activity posted reach the WebView before its last
		// loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = activity.findViewById(R.id.web_view);
		assertEquals(AppConstants.getAgreementUrl(), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void decliningShowsPrivacyDialogWhoseDeclineCloses() throws InterruptedException {
		// The threads alive before the screen exists are recorded, so that only threads created
		// during this test are checked below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		// Declining opens a second dialog, a platform AlertDialog titled with the warm-tip string.
		shownAgreement().findViewById(R.id.disagree).performClick();
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(privacy.isShowing());
		assertEquals(app.getString(R.string.agreement_warmlytip), shadowOf(privacy).getTitle().toString());
		// Its negative button finishes the login screen and leaves the agreement unaccepted.
		privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertFalse(com.elbebex.core.WkServer.isAgree());

		// the closed screen's hint pager timer leaves no thread behind
		controller.destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer threads are named "Timer-" plus a number. Each new one gets up to
			// two seconds to end after destroy and must then be dead.
			if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
