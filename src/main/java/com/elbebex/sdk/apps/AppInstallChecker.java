/*
 * Reports whether a package is installed by asking PackageManager for its application info; a
 * null, empty or unknown name gives false.
 */
package com.elbebex.sdk.apps;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInstallChecker {
    public static boolean isAppInstalled(Context ctx, String pkgName) {
		if (pkgName == null || pkgName.length() == 0) {
			return false;
		}

		try {
			PackageManager pm = ctx.getPackageManager();
			pm.getApplicationInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
    }

}
