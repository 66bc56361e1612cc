/*
 * Starts the application's shared pieces in order. onCreate records the singleton, subscribes
 * initHandler to MSG_INIT_PROCESS, and calls onAppReady straight away when WkServer reports an
 * earlier agreement. Otherwise the message does that work: initHandler runs onAppReady and brings
 * LoginActivity forward with the INIT_PROCESS_DONE extra.
 */
package com.melrara.wifimaster.Base;

import android.content.Intent;
import android.os.Message;

import com.bluefay.msg.MessageHandler;
import com.elbebex.core.WkApplication;
import com.elbebex.core.WkServer;
import com.melrara.wifimaster.Native.Activity.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: WkApplication's server and message bus, and the app's own start-up. The services that
 * need the user's agreement start in onAppReady, on the agreement or at a start after it.
 */
public class WifiMasterApplication extends WkApplication {

	/** LoginActivity: the agreement was accepted and WkServer initialised */
	public static final int MSG_INIT_PROCESS = 4372;
	/** the answer to LoginActivity, as its "initProcess" extra: the app is ready to sign in */
	public static final int INIT_PROCESS_DONE = 4373;

	private static WifiMasterApplication instance;
	/**
	 * Guards onAppReady, so the start-after-agreement path and the message path set things up only
	 * once between them.
	 */
	private boolean appReady;

	private final MessageHandler initHandler = new MessageHandler(new int[]{MSG_INIT_PROCESS}) {
		@Override
		public void handleMessage(Message msg) {
			onAppReady();
			Intent intent = new Intent(WifiMasterApplication.this, LoginActivity.class);
			// NEW_TASK is required to start an activity from an application context. SINGLE_TOP
			// hands the extra to a LoginActivity already on top through onNewIntent instead of
			// stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("initProcess", INIT_PROCESS_DONE);
			startActivity(intent);
		}
	};

	public static WifiMasterApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		addListener(initHandler);
		if (WkServer.isAgree()) {
			onAppReady();
		}
	}

	/** starts what the screens use once the user agreed: the image loader */
	public void onAppReady() {
		if (appReady) {
			return;
		}
		appReady = true;
		// Checked first because ImageLoader is a process-wide singleton that may already be
		// configured.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
