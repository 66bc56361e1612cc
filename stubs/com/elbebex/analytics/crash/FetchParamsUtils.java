// Stand-in for the analytics SDK's crash helper (com.elbebex.analytics.crash.FetchParamsUtils): the SDK has no
// native crash library here, so the check of its interface only writes to the Android log.
package com.elbebex.analytics.crash;

import android.util.Log;

public class FetchParamsUtils {

	public static void testSoInterface() {
		Log.i("analytics", "crash library: none");
	}
}
