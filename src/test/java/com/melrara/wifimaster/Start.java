/*
 * Runs the app under Robolectric as a user would see it: with BackendServer and MapWebService
 * started, run builds the start activity, then follows the activity each screen starts next, for
 * at most four screens. At each screen it idles the main looper, prints and pictures the screen
 * and every page of a main ViewPager, and grants any requested permissions, passing the grant back
 * to the activity. It stops when nothing further is started or the started class is absent from
 * this build. show and printTexts handle only visible views, and show draws dialogs over a dimmed
 * activity.
 */
package com.melrara.wifimaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;
import mapservice.MapWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start command (README): starts the back-end and map web service stand-ins and runs the activity named by the property start.activity (the launcher by
 * default) under Robolectric, prints the texts on its screen and writes a PNG of it to target/. Where the
 * screen asks for permissions it grants them, as a user would, and it follows the screens the app opens
 * itself, a few steps deep.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		MapWebService.start();
		try {
			run();
		} finally {
			BackendServer.stop();
			MapWebService.stop();
		}
	}

	private void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With start.session set, a signed-in user with that uhid, and hostType "1" in the store,
		// are put in place before the first activity is built.
		if (System.getProperty("start.session") != null) {
			// a returning user: the session (this uhid) and the role the app stored for it
			WkUserInfo user = new WkUserInfo();
			user.mUHID = System.getProperty("start.session");
			user.mUserToken = "token";
			WkApplication.getServer().setUserInfo(user);
			StoreProvider.getStore(app).put("hostType", "1");
		}
		Intent intent = new Intent().setClassName(app, System.getProperty("start.activity",
				"com.melrara.wifimaster.Base.WelcomeActivity"));
		// At most four screens are followed, so screens that keep opening one another still end
		// the run.
		for (int step = 1; step <= 4 && intent != null; step++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			show(step, activity);
			ViewPager pages = activity.findViewById(R.id.viewpager_main);
			// Each later page of the main pager is selected without animation and given a second
			// of real time, since its first load answers off the main looper.
			for (int page = 1; pages != null && page < pages.getAdapter().getCount(); page++) {
				System.out.println("-- the user swipes to page " + (page + 1));
				pages.setCurrentItem(page, false);
				Thread.sleep(1000); // the page's first load answers
				idle();
				show(step + "-page" + (page + 1), activity);
			}
			ShadowActivity shadow = shadowOf(activity);
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			if (request != null) {
				System.out.println("-- the user grants " + Arrays.toString(request.requestedPermissions));
				shadowOf(app).grantPermissions(request.requestedPermissions);
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				idle();
			}
			// Permission requests show up as started activities with the request-permissions
			// action; they are skipped so that the next real screen is followed.
			do {
				intent = shadowOf(app).getNextStartedActivity();
			} while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
			// An intent without a component, or naming a class absent from the classpath, ends the
			// chain instead of failing in Class.forName.
			if (intent != null && (intent.getComponent() == null || !exists(intent.getComponent().getClassName()))) {
				System.out.println("-- the app opens " + intent + ", which is not in this build");
				intent = null;
			}
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean exists(String cls) {
		try {
			Class.forName(cls);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** prints the texts of the activity and of the dialogs over it, and writes the picture of both */
	private static void show(Object step, Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + step + ". " + name);
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the decor view's size as laid out by setup and idle; the dialogs are
		// drawn over it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing() || dialog.getWindow() == null) {
				continue;
			}
			System.out.println("-- dialog:");
			View view = dialog.getWindow().getDecorView();
			printTexts(view);
			// Each showing dialog dims what was drawn so far, is measured to at most the screen's
			// width and height, laid out and drawn centred; a dialog not yet laid out (width 0)
			// takes the full width.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			int width = Math.min(view.getWidth() > 0 ? view.getWidth() : bitmap.getWidth(), bitmap.getWidth());
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			canvas.save();
			canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restore();
		}
		// Files are named by step and activity, for example start-2-page3- followed by the
		// activity's simple name for the third page of the second screen; FileOutputStream throws
		// if the target directory does not exist.
		File file = new File("target", "start-" + step + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("-- picture: " + file.getPath());
	}

	/**
	 * Walks the view tree depth first and skips any view not shown; it prints, indented, only text
	 * views that are at least partly on screen and have non-empty text.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("   " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
