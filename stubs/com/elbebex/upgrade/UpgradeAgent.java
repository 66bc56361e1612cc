// Stand-in for the upgrade agent (com.elbebex.upgrade.UpgradeAgent): there is no update server, so every
// check answers "no update"; a check the user asked for says so on the screen.
package com.elbebex.upgrade;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class UpgradeAgent {

	private static UpgradeAgent sInstance;
	private final Context mContext;

	private UpgradeAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized UpgradeAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new UpgradeAgent(context);
		}
		return sInstance;
	}

	public void update(boolean checkNow, boolean userAsked) {
		Log.i("upgrade", "no update");
		if (userAsked) {
			Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	public void destory() {
	}
}
