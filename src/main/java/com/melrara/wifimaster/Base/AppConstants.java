package com.melrara.wifimaster.Base;

import android.content.Context;

import com.elbebex.core.WkApplication;

import java.io.File;

/**
 * The app's constants: intent extras and actions, response keys, the back end's URLs and the app's folders.
 * Where the code named one key or address twice, the callers use the one name kept here.
 */
public class AppConstants {

	public static final boolean DEBUG = false;

	/** the back end's address: the setting "wifimaster.server" (a system property), this machine by default */
	public static final String SERVER_URL = System.getProperty("wifimaster.server", "http://127.0.0.1:18080");

	public static final String API_URL = SERVER_URL + "/api";
	public static final String SHOP_API_URL = SERVER_URL + "/shop/api";
	public static final String IMAGE_UPLOAD_URL = SERVER_URL + "/upload/image";
	public static final String FILE_UPLOAD_URL = SERVER_URL + "/upload/file";
	public static final String SHOP_SHARE_URL = SERVER_URL + "/share/shop";
	public static final String HOTSPOT_SHARE_URL = SERVER_URL + "/share/hotspot";

	/** response keys: the result code (0 is success), the result object and the message */
	public static final String RET_CODE_KEY = "retCd";
	public static final String RESULT_KEY = "result";
	public static final String RET_MSG_KEY = "retMsg";

	public static final String INVALID_UHID = "0";

	/** intent extras */
	public static final String EXTRA_PAGE_INDEX = "extra_page_index";
	public static final String EXTRA_STATUS = "extra_status";
	public static final String EXTRA_SHOP_INFO = "extra_shop_info";
	public static final String EXTRA_WIFI_INFO = "extra_wifi_info";
	/** also the QR scan's name for the URL it opens in the browser screen */
	public static final String EXTRA_WEB_URL = "web_url";
	public static final String EXTRA_WEB_TITLE = "extra_web_title";
	public static final String EXTRA_WEB_FLAG = "extra_web_flag"; // whether the web page shows its toolbar
	public static final String EXTRA_LOCAL_FILE = "extra_local_file";
	public static final String EXTRA_RETURN_RESULT = "extra_return_result";
	public static final String EXTRA_HAS_WIFI_INFO = "extra_has_wifi_info";
	public static final String EXTRA_FIND_BACK = "extra_find_back";
	public static final String EXTRA_VISITOR_COUNT = "extra_visitor_count";
	public static final String EXTRA_EDIT_TITLE = "extra_edit_title";
	public static final String EXTRA_EDIT_HINT = "extra_edit_hint";
	public static final String EXTRA_EDIT_TIP = "extra_edit_tip";
	public static final String EXTRA_EDIT_TEXT = "extra_edit_text";
	public static final String EXTRA_EDIT_CONTENT = "extra_edit_content";
	public static final String EXTRA_EDIT_MAX_LENGTH = "extra_edit_max_length";
	public static final String EXTRA_EDIT_MIN_LENGTH = "extra_edit_min_length";
	public static final String EXTRA_EDIT_INPUT_TYPE = "extra_edit_input_type";
	public static final String EXTRA_EDIT_FLAG = "extra_edit_flag";
	public static final String EXTRA_EDIT_CHECK_SPECIAL = "extra_edit_check_special";

	/** local broadcasts */
	public static final String ACTION_UPDATE_STATUS = "com.melrara.wifimaster.action.UPDATE_STATUS";
	public static final String ACTION_STATE_CHANGED = "com.melrara.wifimaster.action.STATE_CHANGED";
	public static final String ACTION_KICKED_OFFLINE = "com.melrara.wifimaster.action.KICKED_OFFLINE";
	public static final String ACTION_LOGIN_EXPIRED = "com.melrara.wifimaster.action.LOGIN_EXPIRED";
	public static final String ACTION_APP_EXIT = "com.melrara.wifimaster.action.APP_EXIT";
	public static final String EVENT_LOGOUT = "com.melrara.wifimaster.event.LOGOUT";

	/** the H5 container's main page: the menu key is left to the page, back leaves the app without a parameter */
	public static final boolean disableMenuKey = false;
	public static final String exitParam = "";

	/** the host of the app's web pages (the back end) */
	public static String getWebHost() {
		return SERVER_URL;
	}

	public static String getAgreementUrl() {
		return getWebHost() + "/dist/view/h5_agreement.html";
	}

	public static String getPrivacyUrl() {
		return getWebHost() + "/dist/view/h5_privacy.html";
	}

	public static String getInfoCollectionUrl() {
		return getWebHost() + "/dist/view/h5_info_collection.html";
	}

	public static String getThirdPartyServicesUrl() {
		return getWebHost() + "/dist/view/h5_third_services.html";
	}

	public static String getCancelHotspotShareUrl() {
		return getWebHost() + "/dist/view/h5_cancel_share.html";
	}

	/** the app's folders */
	public static class AppDirs {

		/** the app's root folder on the device's external files, created on first use */
		public static String getRootDir() {
			Context context = WkApplication.getAppContext();
			File dir = context.getExternalFilesDir(null);
			if (dir == null) {
				dir = context.getFilesDir();
			}
			dir.mkdirs();
			return dir.getAbsolutePath();
		}
	}
}
