// Stand-in for the bluefay framework's activity helper (com.bluefay.util.ActivityUtils): starts an activity,
// in a new task when the context is no activity; false when no activity takes the intent.
package com.bluefay.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.bluefay.log.Logger;

public class ActivityUtils {

	public static boolean startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
			return false;
		}
	}
}
