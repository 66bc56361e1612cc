/*
 * Holds short event ids for the pay and auth flows and forwards events to WkAnalyticsAgent. Any
 * Throwable is swallowed, so a failing analytics call never reaches the caller. buildParams makes
 * a map holding the given pair plus a fixed ver entry.
 */
package com.elbebex.sdk.app;

import com.zennora.analytics.WkAnalyticsAgent;

import java.util.HashMap;
import java.util.Map;

public final class SdkAnalytics {
	public static String PAY_START = "pays";
	public static String PAY_OK = "payok";
	public static String PAY_NOTIFY = "payn";

	public static String PAY_LOAD = "payl";
	public static String PAY_NORMAL = "paynor";
	public static String AUTH_REQ_SUCCESS = "authreqsuc";
	public static String AUTH_REQ_FAIL = "authreqfa";

	public static String PAY_REQ_SUCCESS = "payreqsuc";
	public static String PAY_REQ_FAIL = "payreqfa";

	public static String PAY_DOWN_DIALOG_SHOW = "paydowndias";
	public static String PAY_DOWN_CLICK_INSTALL = "paydownclini";
	public static String PAY_DOWN_CLICK_INSTALLED = "paydownclii";
	public static String PAY_DOWN_CLICK_CANCEL = "paydownclic";
	public static String PAY_DOWN_FINISH = "paydownfin";
	public static String PAY_DOWN_FINISH_INSTALL = "paydownfini";
	public static String PAY_DOWN_OK = "paydownok";
	public static String PAY_DOWN_PDI = "paydownpdi";
	public static String PAY_DOWN_ERROR = "paydownerr";
	public static String PAY_DOWN_EXCEPTION = "paydownexc";

	public static String PAY_INSTALL_EXCEPTION = "payinstexc";

	public static String AUTH_START = "auths";
	public static String AUTH_FAIL = "authfa";
	public static String AUTH_OK = "authok";
	public static String AUTH_LOGIN = "authl";
	public static String AUTH_START_NO = "authsn";
	public static String AUTH_START_INSTALL = "authsi";
	public static String AUTH_START_NOT_INSTALLED = "authsni";
	public static String AUTH_LOGIN_ERROR = "authle";
	public static String AUTH_SUCCESS = "authsuc";

	/**
	 * Catching Throwable rather than Exception also absorbs errors, such as a missing agent class
	 * at runtime.
	 */
	public static void onEvent(String eventId) {
		try {
			WkAnalyticsAgent.onEvent(eventId);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * The map is passed on unchanged, and it fails silently in the same way as onEvent.
	 */
	public static void onEventWithParams(String eventId, Map params){
		try {
			WkAnalyticsAgent.onEvent(eventId, params);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * For example, buildParams("k", "v") gives {k=v, ver=1.2.6}; a key named ver is overwritten by
	 * the fixed value.
	 */
	public static HashMap buildParams(String key, String value){
		HashMap map = new HashMap();
		map.put(key, value);
		map.put("ver", "1.2.6");
		return map;
	}
	
	
}
