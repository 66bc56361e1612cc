package com.elbebex.sdk.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elbebex.sdk.common.Logger;

public final class IntentLauncher {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** false when no activity takes the intent */
	public static boolean startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Logger.exception(e);
			return false;
		}
	}
}
