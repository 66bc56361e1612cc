/*
 * Wraps the server calls for the user's own hotspots, messages, visitors, authorization and shop
 * data. Most public methods send a request through NetApi, check the JSON reply with AppUtils, and
 * map it into the Struct classes. Several results are also cached: hotspot rows,
 * starred-statistics rows and messages go to a CacheDao database, daily totals go to shared
 * preferences with a day key, and audit records go to a key-value store. fetchSelfWifiInfo pages
 * through the hotspot list, rewrites the hotspot table and then refreshes the statistics table.
 * The loadCached methods rebuild objects from those rows, and one instance holds the context,
 * cache and store for every caller.
 */
package com.melrara.wifimaster.Native.data.api;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Pair;

import com.bluefay.log.Logger;
import com.bluefay.core.Callback;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkAccessPoint;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageInfo;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.ApOwnerRecord;
import com.melrara.wifimaster.Native.Struct.ApScanResult;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.EmptyStruct;
import com.melrara.wifimaster.Native.Struct.GroupRecord;
import com.melrara.wifimaster.Native.Struct.MemberList;
import com.melrara.wifimaster.Native.Struct.MessageInfo;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.Struct.TBestAp;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.Struct.UserSettings;
import com.melrara.wifimaster.Native.Struct.VisitorInfo;
import com.melrara.wifimaster.Native.data.storage.cache.KeyValueStore;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;
import com.melrara.wifimaster.Native.api.NetApi;
import com.melrara.wifimaster.Native.prefs.PrefsHelper;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ShopJsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口数据获取类
 */
public class DataInterface {
	/**
	 * 数据库操作对象
	 */
	private CacheDao cache;
	/**
	 * TAG
	 */
	private String tag = "DataInterface";
	/**
	 * Created by the first getInstance call and then reused, so the Context given on later calls
	 * is ignored.
	 */
	private static DataInterface instance = null;
	/**
	 * 上下文信息
	 */
	private Context c;
	private EmptyStruct cachedStat = null;
	/**
	 * Holds the audit array as JSON text under the "audit" key. getAuditingStatFromNet writes or
	 * removes it, and getCachedAuditingStat reads it.
	 */
	private KeyValueStore<String> store = null;

	/**
	 * Private so that instances come only from getInstance. The database helper and the key-value
	 * store are both built from the same context.
	 */
	private DataInterface(Context c) {
		super();
		this.c = c;
		this.cache = new CacheDao(c);
		store = StoreProvider.getStore(c);
	}

	/**
	 * 检查资料数据是否有错误
	 * 
	 * @param result
	 *            需要检查的结果数据
	 * @param c
	 *            上下文
	 * @return 如果有错误，返回false, 否则返回true
	 */
	@Deprecated
	private boolean isResponseOkWithContext(JSONObject result, Context c) {
		// Delegates to AppUtils.checkResponse with the instance's stored context. Nearly every
		// network method below parses a reply only after this returns true.
		return AppUtils.checkResponse(this.c, result);
	}

	/**
	 * Same check as the method above. getServiceList uses it.
	 */
	private boolean isResponseOk(JSONObject result) {
		return AppUtils.checkResponse(this.c, result);
	}

	/**
	 * Turns a reply into a TaskState through AppUtils. The shop and query methods read its success
	 * flag and message to decide what to return.
	 */
	private TaskState parseResult(JSONObject result) {
		return AppUtils.parseTaskState(this.c, result);
	}

	/**
	 * 单例模式，获取本类实例
	 * 
	 * @param c
	 * @return 获取DataInterface的实例
	 */
	public static DataInterface getInstance(Context c) {
		// Lazy creation on first use. Every later call returns the same object.
		if (instance == null) {
			instance = new DataInterface(c);
		}
		return instance;
	}

	/**
	 * 清除本地缓存数据
	 */
	public void clearLocalData() {
		// Blanking the stored day stamp makes needsRefresh return true on the next
		// getTotalAccessInfoByNDay call, so the daily totals are fetched again.
		WkApplication.getServer().setUHID("");
		PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointKey, "");
		PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey, "");
		PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataTimeKey, "");
		// Closes the database helper after the preference entries are cleared.
		cache.close();
	}

	/**
	 * Both hotspot tables are emptied before the preferences are cleared. The loadCached methods
	 * return empty lists until fetchSelfWifiInfo runs again.
	 */
	public void reload() {
		cache.clearApTable();
		cache.clearApStartTable();
		clearLocalData();
	}

	/**
	 * 从服务器拉取所有自己热点的统计数据
	 * 
	 * @return 所有自己热点的统计数据
	 */
	public ArrayList<MemberList> fetchSelfStatistics() {

		// 删除所有星标数据
		cache.clearApStartTable();
		// 根据服务端返回的信息其中包括无线热点的基本信息和统计信息
		JSONObject result = NetApi.getInstance(c).fetchSelfStatistics();
		Logger.debug("xxxx....getSelfWifiInfoStarFromNet");

		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			// 所有的热点数据的容器类
			ArrayList<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
			// 获取接口的数据为 “”, 这是JSONARRAY类型
			JSONArray array = result.optJSONArray("");
			// 如果获取的JSONARRAY的数据不为空，则遍历其所有的数据
			if (array != null && array.length() > 0) {
				// 遍历所有的JSONObject 循环
				for (int i = 0; i < array.length(); i++) {
					// 获取JA的下标为I的JSONOBJECT数据 ,即数据自身
					JSONObject object = array.optJSONObject(i);
					// 从数据里面取出 “”里面的值，是一个jsonObject类型
					JSONObject v1 = object.optJSONObject("");
					// 再从 v1里面取出 “”里面的值，是一个字串型
					String apID = v1.optString("");
					// 从数据里面取出 “stat”里面的值，是一个jsonObject类型
					JSONObject v2 = object.optJSONObject("stat");
					// 添加解析后的值
					items.add(new Pair<String, String>(apID, buildStatJson(apID, v2)));
				}
			}
			// 讲结果存入数据库
			if (items.size() > 0) {
				// The star table was emptied before the request, so a failed or empty reply leaves
				// it empty and loadCachedStats then returns an empty list.
				cache.saveApStartList(items);
			}

		}
		// The result is rebuilt from the database rather than from items, so callers get the same
		// MemberList form that loadCachedStats produces.
		return loadCachedStats();
	}

	/**
	 * Rewraps one hotspot's id and its stat object into a small JSON text, which loadCachedStats
	 * parses back. If building throws, the exception is swallowed, null is returned, and that null
	 * is stored as the row's data.
	 */
	private String buildStatJson(String apID, JSONObject v2) {
		JSONObject json = null;
		String r = null;
		try {
			json = new JSONObject();
			json.put("", apID);
			json.put("stat", v2);
			r = json.toString();
		} catch (Exception e) {
		}

		return r;
	}

	/**
	 * Each element of the reply's array becomes a pair of its id field and its full JSON text. A
	 * missing or empty array gives an empty list, which fetchSelfWifiInfo treats as an empty page.
	 */
	private ArrayList<Pair<String, String>> parseWifiInfoPairs(JSONObject result) {
		ArrayList<Pair<String, String>> tmpResult = new ArrayList<Pair<String, String>>();
		JSONArray array = result.optJSONArray("");
		if (array != null && array.length() > 0) {
			// 遍历所有的JSONObject 循环
			for (int i = 0; i < array.length(); i++) {
				// 获取JA的下标为I的JSONOBJECT数据
				JSONObject object = array.optJSONObject(i);

				String apID = object.optString("");
				tmpResult.add(new Pair<String, String>(apID, object.toString()));
			}
		}
		return tmpResult;
	}

	/**
	 * 从网络获取无线参数
	 * 
	 * @return 无线参数的封装列表
	 */
	public ArrayList<TWifiInfo> fetchSelfWifiInfo() {
		// The first page is requested with a null since-id. Later pages pass the id of the last
		// item received.
		JSONObject result = NetApi.getInstance(c).fetchBySinceId(null);
		ArrayList<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
		// 服务端返回空页时也需要清空本地数据
		boolean gotEmptyPage = false;
		// 读到最后一页才替换本地数据；后续页请求失败时只保存已取到的几页
		boolean gotLastPage = false;
		Logger.debug("xxxx....getSelfWifiInfoFromNet");

		// The loop stops when a request fails, a page is empty, or a page holds fewer than 20
		// items.
		while (isResponseOkWithContext(result, c)) {
			ArrayList<Pair<String, String>> tmpResult = parseWifiInfoPairs(result);
			if (tmpResult.size() > 0) {
				items.addAll(tmpResult);
			} else {
				gotEmptyPage = true;
				break;
			}
			// Twenty items counts as a full page. With 45 hotspots the pages hold 20, 20 and 5,
			// and the short third page sets gotLastPage. With exactly 40 the third request returns
			// nothing and sets gotEmptyPage instead.
			if (tmpResult.size() < 20) {
				gotLastPage = true;
				break;
			} else {
				// The next page is keyed by the id of the last pair on the current page, so the
				// server must return items in a stable order.
				result = NetApi.getInstance(c).fetchBySinceId(tmpResult.get(tmpResult.size() - 1).first);
			}
		}

		// If the first request fails, items is empty and gotEmptyPage is false, so the cached
		// table is left untouched. If a later page fails, the pages already fetched are saved
		// without clearing the table first.
		if (items.size() > 0 || gotEmptyPage) {
			if (gotLastPage || gotEmptyPage) {
				cache.clearApTable();
			}
			cache.saveApList(items);
			// Reset whenever the hotspot table is rewritten.
			cachedStat = null;

		}
		// The statistics refresh runs on every call, whether or not the list fetch succeeded. Its
		// return value is dropped, and callers read statistics through loadCachedStats.
		fetchSelfStatistics();

		// Reading back from the database means a failed fetch still returns the previously cached
		// hotspots.
		return loadCachedWifiInfo();
	}

	/**
	 * 加载无线参数返回列表
	 * 
	 * @return 无线参数列表
	 */
	public ArrayList<MemberList> loadCachedStats() {
		// Builds one MemberList per cached star row. A row whose text fails to parse as JSON is
		// logged and skipped. Missing numbers come back from org.json as NaN for score and 0 for
		// the counts.
		ArrayList<MemberList> result = new ArrayList<MemberList>();
		ArrayList<Pair<String, String>> data = cache.getApStartList();
		for (int i = 0; i < data.size(); i++) {
			String info = data.get(i).second;
			try {
				JSONObject t1 = new JSONObject(info);
				MemberList s = new MemberList();
				s.apId = t1.optString("");
				JSONObject t2 = t1.optJSONObject("stat");
				s.score = t2.optDouble("score");
				s.commentCount = t2.optInt("cmets");
				s.count = t2.optInt("");
				JSONArray t3 = t2.optJSONArray("devs");
				if (t3 != null && t3.length() > 0) {
					// Members are loaded only when the devs array has entries; otherwise the
					// MemberList keeps its defaults.
					s.loadMembers(t3);
				}
				result.add(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 加载缓存的无线参数列表
	 * 
	 * @return
	 */
	public ArrayList<TWifiInfo> loadCachedWifiInfo() {
		// Rebuilds a TWifiInfo from each cached hotspot row, using the same field mapping as
		// getWifiInfo, so changes must be made in both places. Rows that fail to parse are
		// skipped.
		ArrayList<TWifiInfo> result = new ArrayList<TWifiInfo>();
		ArrayList<Pair<String, String>> data = cache.getApList();
		for (int i = 0; i < data.size(); i++) {
			String info = data.get(i).second;
			try {
				JSONObject v = new JSONObject(info);
				TWifiInfo s = new TWifiInfo();
				s.apId = v.optString("");
				s.ssid = AppUtils.cleanString(v.optString("ssid"));
				s.nickName = AppUtils.cleanString(v.optString("name"));
				s.apType = v.optInt("type");

				s.logo = AppUtils.cleanString(v.optString("logo"));
				s.areaCode = AppUtils.cleanString(v.optString("areaCode"));
				s.cityCode = AppUtils.cleanString(v.optString("cityCode"));
				s.provinceCode = AppUtils.cleanString(v.optString("provinceCode"));
				s.socialInfo = AppUtils.cleanString(v.optString("socialInfo"));
				s.socialType = AppUtils.parseIntSafe(v.optString("socialType"));
				s.mac = AppUtils.cleanString(v.optString("mac"));
				s.security = AppUtils.parseIntSafe(v.optString("security"));
				// Overwrites the value read from "type" a few lines up, so the "apType" field is
				// what ends up in the object.
				s.apType = AppUtils.parseIntSafe(v.optString("apType"));
				s.address = AppUtils.cleanString(v.optString("address"));
				s.description = AppUtils.cleanString(v.optString("description"));
				s.storeType = AppUtils.parseIntSafe(v.optString("storeType"));
				s.latitude = AppUtils.parseDoubleSafe(v.optString("latitude"));
				s.longitude = AppUtils.parseDoubleSafe(v.optString("longitude"));
				// Read with optInt rather than parseIntSafe. org.json also accepts a numeric
				// string here, and a missing field gives 0.
				s.holdStatus = v.optInt("holdStatus");
				s.capabilities = AppUtils.cleanString(v.optString("capabilities"));
				s.homepage = AppUtils.cleanString(v.optString("homePage"));

				result.add(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 修改无线热点信息
	 * 
	 * @param info
	 *            无线热点信息
	 * @return 0 修改成功， 1表示修改失败， 2表示网络连接失败， 3表示服务端返回 H.APHOST.0012
	 */
	public int modifyWifiInfo(TWifiInfo info) {
		// Once the submit succeeds, the hotspot is fetched again and that fresh copy replaces its
		// cached row. If the refetch returns null, control falls through to the final return of 1.
		JSONObject result = NetApi.getInstance(c).submitWifiInfo(info);
		Logger.debug("xxxx....ModifyWifiInfo");

		if (isResponseOkWithContext(result, c)) {
			Pair<String, String> p1 = getWifiInfoPair(info.apId);
			if (p1 != null) {
				if (cache.updateApData(p1)) {
					return 0;
				} else {
					return 1;
				}
			}
		} else {
			// A null reply is treated as a connection failure, which is code 2.
			if (result == null) {
				return 2;
			}

			// A reply whose code field holds any other value still yields 1.
			String code = result.optString("");
			if (code.equals("H.APHOST.0012")) {
				return 3;
			}

		}
		return 1;
	}

	/**
	 * 从网络获取无线热点信息
	 * 
	 * @param apId
	 * @return
	 */
	public Pair<String, String> getWifiInfoPair(String apId) {
		// Returns a pair of the reply object's id field and its full JSON text, the same shape
		// stored by saveApList, so updateApData can replace the row. The result is null when the
		// check fails or the object is missing or empty.
		JSONObject result = NetApi.getInstance(c).fetchWifiInfo(apId);
		Logger.debug("");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			JSONObject v = result.optJSONObject("");
			if (v != null && v.length() > 0) {
				String e_mac = v.optString("");
				return new Pair<String, String>(e_mac, v.toString());
			}
		}
		return null;
	}

	/**
	 * 从网络获取无线热点信息
	 * 
	 * @param ssid
	 * @param bssid
	 * @return
	 */
	public TWifiInfo getWifiInfo(String ssid, String bssid) {
		// Performs a live lookup by SSID and BSSID and maps the reply with the same fields as
		// loadCachedWifiInfo. The result is null when the check fails or the object is absent. The
		// reply is not cached.
		JSONObject result = NetApi.getInstance(c).fetchBySsidBssid(ssid, bssid);
		Logger.debug("");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			JSONObject v = result.optJSONObject("");
			if (v != null) {
				TWifiInfo s = new TWifiInfo();
				s.apId = v.optString("");
				s.ssid = AppUtils.cleanString(v.optString("ssid"));
				s.nickName = AppUtils.cleanString(v.optString("name"));
				s.apType = v.optInt("type");

				s.logo = AppUtils.cleanString(v.optString("logo"));
				s.areaCode = AppUtils.cleanString(v.optString("areaCode"));
				s.cityCode = AppUtils.cleanString(v.optString("cityCode"));
				s.provinceCode = AppUtils.cleanString(v.optString("provinceCode"));
				s.socialInfo = AppUtils.cleanString(v.optString("socialInfo"));
				s.socialType = AppUtils.parseIntSafe(v.optString("socialType"));
				s.mac = AppUtils.cleanString(v.optString("mac"));
				s.security = AppUtils.parseIntSafe(v.optString("security"));
				s.apType = AppUtils.parseIntSafe(v.optString("apType"));
				s.address = AppUtils.cleanString(v.optString("address"));
				s.description = AppUtils.cleanString(v.optString("description"));
				s.storeType = AppUtils.parseIntSafe(v.optString("storeType"));
				s.latitude = AppUtils.parseDoubleSafe(v.optString("latitude"));
				s.longitude = AppUtils.parseDoubleSafe(v.optString("longitude"));
				s.holdStatus = v.optInt("holdStatus");
				s.capabilities = AppUtils.cleanString(v.optString("capabilities"));
				s.homepage = AppUtils.cleanString(v.optString("homePage"));
				return s;
			}
		}

		return null;
	}

	/**
	 * 按信号强度从强到弱排序
	 */
	private class ScanResultComparator implements Comparator<ApOwnerRecord> {
		/**
		 * Sorts the strongest signal first.
		 */
		@Override
		public int compare(ApOwnerRecord item1, ApOwnerRecord item2) {
			// Negating the difference reverses natural order. For levels -40 and -70, -(-40 -
			// (-70)) = -30, so the -40 record sorts ahead.
			return -(item1.level - item2.level);
		}
	}

	/*
	 * 解析缓存的统计数据，并按日期汇总所有热点的数据
	 */
	private ApScanResult buildTotalStats() {
		// Parses the daily statistics reply stored in preferences into one ApScanResult per
		// hotspot, held in apStats. It then sums them into per-date totals on the returned object.
		// When nothing is stored, parsing throws, the exception is caught, and an empty result is
		// returned.
		ApScanResult r1 = new ApScanResult();
		String json = PrefsHelper.getString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey, "");
		try {
			JSONObject o1 = new JSONObject(json);
			// 获取整个jsonObject里面的名字为"statisInfo"的JSONArray内容
			JSONArray o2 = o1.optJSONArray("statisInfo");
			if (o2 == null || o2.length() == 0) {
				return r1;
			}

			// 所有出现过的日期
			TreeSet<String> datas = new TreeSet<String>();
			for (int i = 0; i < o2.length(); i++) {
				ApScanResult mdata = new ApScanResult();
				// 从数组里取出第n个JSONObject数据
				JSONObject o3 = o2.optJSONObject(i);
				// 解析此热点对应的apid
				mdata.apId = o3.optString("");
				// 获取此热点每天的数据
				JSONArray o4 = o3.optJSONArray("data");
				for (int j = 0; j < o4.length(); j++) {
					JSONObject o5 = o4.optJSONObject(j);
					String date = o5.optString("date");
					datas.add(date);
					// The count fields are parsed from strings with Integer.parseInt.
					int cnnnum = Integer.parseInt(o5.optString("conncnt"));
					int devnum = Integer.parseInt(o5.optString("devcnt"));
					int cmtnum = Integer.parseInt(o5.optString(""));
					mdata.connectCounts.add(new Pair<String, Integer>(date, cnnnum));
					mdata.deviceCounts.add(new Pair<String, Integer>(date, devnum));
					mdata.commentCounts.add(new Pair<String, Integer>(date, cmtnum));
				}
				// Added even when the hotspot has no daily entries, so needsRefresh still finds
				// its id.
				r1.apStats.add(mdata);
			}

			// For each date, all hotspots' lists are scanned and matching entries are summed. If
			// hotspot A has 3 connections and hotspot B has 5 on the same date, that date's total
			// is 8.
			for (String date : datas) {
				int totalConnect = 0;
				int totalDev = 0;
				int totalComment = 0;
				for (int i = 0; i < r1.apStats.size(); i++) {
					ApScanResult mdata = r1.apStats.get(i);
					for (int j = 0; j < mdata.connectCounts.size(); j++) {
						Pair<String, Integer> tcd = mdata.connectCounts.get(j);
						if (tcd.first.equals(date)) {
							totalConnect += tcd.second;
						}
					}
					for (int j = 0; j < mdata.deviceCounts.size(); j++) {
						Pair<String, Integer> tcd = mdata.deviceCounts.get(j);
						if (tcd.first.equals(date)) {
							totalDev += tcd.second;
						}
					}
					for (int j = 0; j < mdata.commentCounts.size(); j++) {
						Pair<String, Integer> tcd = mdata.commentCounts.get(j);
						if (tcd.first.equals(date)) {
							totalComment += tcd.second;
						}
					}
				}
				r1.connectCounts.add(new Pair<String, Integer>(date, totalConnect));
				r1.deviceCounts.add(new Pair<String, Integer>(date, totalDev));
				r1.commentCounts.add(new Pair<String, Integer>(date, totalComment));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r1;
	}

	/**
	 * 是否需要从网络去数据，根据是时间戳和数据的正确性来判断，如果时间已过期或者没有数据则为true,否则为false
	 * 
	 * @return
	 */
	private boolean needsRefresh() {
		// 第一步 检查有没有
		String json = PrefsHelper.getString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey, "");
		// Refresh is needed when the stored daily reply is empty.
		if (json.length() == 0) {
			return true;
		}
		// 第二步 检查是否每个热点都有
		ArrayList<TWifiInfo> wis = loadCachedWifiInfo();
		ApScanResult total = buildTotalStats();
		for (TWifiInfo wi : wis) {
			boolean exists = false;
			for (ApScanResult stat : total.apStats) {
				if (wi.apId.equals(stat.apId)) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				return true;
			}
		}
		// 第三步 检查时间戳
		String ts = PrefsHelper.getString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataTimeKey, "");

		if (ts.length() == 0) {
			return true;
		}

		// The stored stamp is written with the same AppUtils.dayKey(0) call after a successful
		// fetch. Cached data is reused only while that key still matches.
		if (ts.equals(AppUtils.dayKey(0))) {
			return false;
		}

		return true;
	}

	/**
	 * 从缓存获取N天式内的热点接入量信息，缓存不完整或不是当天的数据时会去网络重新获取数据
	 * 
	 * @param nday
	 *            指定获取的天数
	 * 
	 * @return 所有热点按日期汇总的统计数据
	 */
	public ApScanResult getTotalAccessInfoByNDay(int nday) {
		// Locking on the instance keeps one caller's check, fetch and store from interleaving with
		// another's. The Net variant below takes the same lock.
		synchronized (this) {
			// The cached branch does not look at nday, so its range is whatever the last stored
			// fetch covered.
			if (needsRefresh()) {
				// 拉取数据
				ApScanResult total = new ApScanResult();
				JSONObject result = NetApi.getInstance(c).fetchByDay(nday);
				Logger.debug("xxxx....getTotalAccessInfoByNDay");
				if (isResponseOkWithContext(result, c)) {
					// 第一步，存起来
					PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey, result.toString());
					// 第二步，记录日期
					PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataTimeKey, AppUtils.dayKey(0));
					// 第三步，组装返回
					return buildTotalStats();
				} else {
					// On failure an empty result is returned, and the stored reply and day stamp
					// are left as they were.
					return total;
				}
			} else {
				return buildTotalStats();
			}
		}
	}

	/**
	 * 从网络实时获取N天式内的热点接入量信息
	 * 
	 * @param nday
	 *            指定获取的天数
	 * 
	 * @return 所有热点按日期汇总的统计数据
	 */
	public ApScanResult getTotalAccessInfoByNDayNet(int nday) {
		// Always goes to the network. On success it rewrites the same preference entries, so later
		// getTotalAccessInfoByNDay calls can reuse the data.
		synchronized (this) {
			ApScanResult total = new ApScanResult();
			JSONObject result = NetApi.getInstance(c).fetchByDay(nday);
			Logger.debug("xxxx....getTotalAccessInfoByNDayNet");
			if (isResponseOkWithContext(result, c)) {
				// 第一步，存起来
				PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey, result.toString());
				// 第二步，记录日期
				PrefsHelper.putString(c, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataTimeKey, AppUtils.dayKey(0));
				// 第三步，组装返回
				return buildTotalStats();
			} else {
				return total;
			}

		}

	}

	/**
	 * 从网络拉取消息
	 * 
	 * @param position
	 *            消息拉取的起始位置
	 * @param pageSize
	 *            一页的消息条数
	 */
	public ArrayList<MessageInfo> pullMsg(String position, String pageSize) {
		// Parsed messages are saved first, and the page is then read back from the cache, so the
		// result can include messages stored by earlier pulls. A failed check returns null, not an
		// empty list.
		JSONObject result = NetApi.getInstance(c).fetchByMsgPage(position, pageSize);
		Logger.debug("xxxx....pullMsg");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			ArrayList<MessageInfo> items = new ArrayList<MessageInfo>();
			JSONArray o1 = result.optJSONArray("");
			if (o1 != null && o1.length() > 0) {
				// 遍历所有的JSONObject 循环
				for (int i = 0; i < o1.length(); i++) {
					JSONObject tr = o1.optJSONObject(i);
					MessageInfo mi = new MessageInfo();
					mi.id = tr.optString("messageId");
					mi.userId = tr.optString("uhid");
					mi.time = tr.optString("createDt");
					mi.content = tr.optString("msg");
					mi.read = tr.optBoolean("readed", false);
					// Messages from this endpoint get type 0 and no extra info or data.
					mi.type = 0;
					mi.extraInfo = "";
					mi.extraData = "";
					items.add(mi);
				}
			}
			if (items.size() > 0) {
				cache.saveMessages(items);
			}
			return getCachedMsg(position, pageSize);
		}
		return null;
	}

	/**
	 * 从缓存读取消息
	 * 
	 * @param position
	 *            起始位置，与pullMsg函数中的position相同
	 * @param pageSize
	 *            一页的消息条数，与pullMsg中的pageSize相同
	 * @return 起始位置之后的一页消息
	 */
	public ArrayList<MessageInfo> getCachedMsg(String position, String pageSize) {
		return cache.getMessages(position, pageSize);

	}

	/**
	 * 标记为已读
	 * 
	 * @param itemId
	 *            被标记为已读的条目ID，为字串型
	 * @return true 标记成功，否则为false
	 */
	public boolean markMsgReaded(String itemId) {
		// The local read mark is set before the request and is not undone when the request fails
		// and false is returned.
		cache.markMessageRead(itemId);
		JSONObject result = NetApi.getInstance(c).fetchByMessageIds(itemId);
		Logger.debug("xxxx....markMsgReaded");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes the feedback to the analytics agent. The outcome is reported through the callback,
	 * not a return value.
	 */
	public void sendFeedback(String phone, String content, String device, Callback callback) {
		AnalyticsAgent.getInstance().sendFeedback(phone, content, device, callback);
	}

	/**
	 * 获取此热点连接过的用户
	 * 
	 * @param ssid
	 * @param bssid
	 * @return
	 */
	public ArrayList<VisitorInfo> getVisitorList(String ssid, String bssid) {
		// Returns an empty list when the check fails or the reply has no array.
		ArrayList<VisitorInfo> result = new ArrayList<VisitorInfo>();
		JSONObject json = NetApi.getInstance(c).fetchVisitorList(ssid, bssid);
		Logger.debug("xxxx....getVisitorList");

		if (isResponseOkWithContext(json, c)) {
			JSONArray array = json.optJSONArray("");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					VisitorInfo visitor = new VisitorInfo();
					visitor.nickName = obj.optString("nickName");
					visitor.userId = obj.optString("uhid");
					visitor.dhid = obj.optString("dhid");
					visitor.headUrl = obj.optString("headurl");
					visitor.phone = obj.optString("phone");
					visitor.source = obj.optString("device");
					visitor.time = obj.optString("date");
					visitor.comment = obj.optString("comment");
					visitor.starCount = obj.optInt("star");
					visitor.type = obj.optInt("type");
					result.add(visitor);
				}

			}
		}
		return result;
	}

	/**
	 * 从网络服务器查找AP 所有者信息
	 */
	public ArrayList<ApOwnerRecord> queryWifiInfoOwner(List<ScanResult> scanlist) {
		// 根据扫描结果组装查询列表
		ArrayList<ApOwnerRecord> result = new ArrayList<ApOwnerRecord>();
		// Builds one record per scan result before asking the server. Open networks (security 0)
		// start with ownerStatus 1 and the rest with 4. These starting values remain for networks
		// the reply does not mention.
		for (ScanResult s : scanlist) {
			ApOwnerRecord p = new ApOwnerRecord();
			p.ssid = s.SSID;
			p.bssid = s.BSSID;
			p.capabilities = s.capabilities;
			p.level = s.level;
			// 先设定这些信息。。。
			p.security = WkAccessPoint.getSecurity(s.capabilities);
			if (p.security == 0) {
				// 开放热点，需要按此标记
				p.ownerStatus = 1;
			} else {
				// 加密热点
				p.ownerStatus = 4;
			}
			result.add(p);
		}
		// All records are sent in one request.
		JSONObject outData = NetApi.getInstance(c).submitApRefs(result);
		Logger.debug("xxxx....queryWifiInfoOwner");

		if (isResponseOkWithContext(outData, c)) {
			JSONArray array = outData.optJSONArray("apRefs");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					String bssid = obj.optString("bssid");
					String ssid = obj.optString("ssid");
					// 遍历回去存ＵＨＩＤ
					for (ApOwnerRecord ne : result) {
						// ssid 与bssid 需同时相同
						if (ne.ssid.equals(ssid) && ne.bssid.toUpperCase().equals(bssid.toUpperCase())) {
							ne.masterNickName = obj.optString("apMasterNickName");
							ne.nickName = obj.optString("nickName");
							// A network under review gets ownerStatus 1, the same value given to
							// open networks above. Otherwise the auth flag chooses 2 or 3.
							if (obj.optBoolean("checking", false)) {
								ne.ownerStatus = 1;
							} else {
								boolean isAuth = obj.optBoolean("");
								ne.ownerStatus = isAuth ? 2 : 3;
							}
							ne.phone = obj.optString("phone");
							ne.extra = obj.optString("");
							ne.uhid = obj.optString("uhid");
						}
					}
				}
			}
		}
		// 对其进行排序
		Collections.sort(result, new ScanResultComparator());
		// Sorting happens whether or not the server answered, so the caller gets a signal-ordered
		// list either way.
		return result;
	}

	/**
	 * 单个查询ＯＷＮＥＲ
	 * 
	 * @param inf
	 * @return
	 */
	public ArrayList<String> querySingleWifiOwner(ApOwnerRecord inf) {
		// Wraps the single record in a list to reuse the batch endpoint. Only the first element of
		// the reply's array is read.
		ArrayList<ApOwnerRecord> r1 = new ArrayList<ApOwnerRecord>();
		r1.add(inf);

		JSONObject json = NetApi.getInstance(c).submitApRefs(r1);
		ArrayList<String> result = new ArrayList<String>();
		Logger.debug("xxxx....querySingleWifiOwner");

		if (isResponseOkWithContext(json, c)) {
			JSONArray array = json.optJSONArray("apRefs");
			if (array != null && array.length() > 0) {
				JSONObject obj = array.optJSONObject(0);
				// The first string is a status code: "3" under review, "0" authorized, "1" not
				// authorized, "2" for a failed request or an empty answer. Only successful answers
				// add the two further strings.
				if (obj.optBoolean("checking", false)) {
					result.add("3");
				} else {
					// Boolean.parseBoolean gives true only for the text "true", ignoring case, so
					// any other value maps to "1".
					boolean isAuth = Boolean.parseBoolean(obj.optString(""));
					result.add(isAuth ? "0" : "1");
				}
				result.add(obj.optString(""));
				result.add(obj.optString("apMasterNickName"));// 返回昵称
			} else {
				result.add("2");
			}
		} else {
			result.add("2");
		}
		return result;
	}

	/**
	 * 删除无线热点信息
	 * 
	 * @param winfo
	 *            需要删除的无线热点信息
	 * @return true 删除成功，否则为false
	 */
	public boolean deleteWifiInfo(TWifiInfo winfo) {
		// On success every hotspot and its statistics are fetched again before returning, so the
		// call blocks for the full refresh.
		JSONObject result = NetApi.getInstance(c).deleteWifiInfo(winfo.apId);
		Logger.debug("");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			// 一删，全体重来..
			fetchSelfWifiInfo();
			return true;
		}
		return false;
	}

	/**
	 * 获取星标最多、评论最多、接入量最多的热点
	 * 
	 * @return
	 */
	public ArrayList<TBestAp> getBestAps() {
		// Fills up to three entries with rank 0 for most stars, 1 for most comments and 2 for most
		// connections. An entry is added only when its mark is above 0. A missing mark reads as
		// NaN, which fails that test, so the list can have fewer than three entries.
		ArrayList<TBestAp> result = new ArrayList<TBestAp>();
		JSONObject json = NetApi.getInstance(c).fetchBestAps();
		Logger.debug("");
		if (isResponseOkWithContext(json, c)) {
			// 1星标最多的热点
			JSONObject star = json.optJSONObject("star");
			if (star != null && star.optDouble("mark") > 0) {
				TBestAp ap = new TBestAp();
				ap.ssid = AppUtils.cleanString(star.optString("ssid"));
				ap.nickName = AppUtils.cleanString(star.optString("nickName"));
				ap.logo = AppUtils.cleanString(star.optString("logo"));
				ap.score = star.optDouble("mark");
				ap.rank = 0;
				result.add(ap);
			}

			// 2评论最多的热点
			JSONObject comment = json.optJSONObject("comment");
			if (comment != null && comment.optDouble("mark") > 0) {
				TBestAp ap = new TBestAp();
				ap.ssid = AppUtils.cleanString(comment.optString("ssid"));
				ap.nickName = AppUtils.cleanString(comment.optString("nickName"));
				ap.logo = AppUtils.cleanString(comment.optString("logo"));
				ap.score = comment.optDouble("mark");
				ap.rank = 1;
				result.add(ap);
			}
			// 3接入量最多的热点
			JSONObject conncnt = json.optJSONObject("conncnt");
			if (conncnt != null && conncnt.optDouble("mark") > 0) {
				TBestAp ap = new TBestAp();
				ap.ssid = AppUtils.cleanString(conncnt.optString("ssid"));
				ap.nickName = AppUtils.cleanString(conncnt.optString("nickName"));
				ap.logo = AppUtils.cleanString(conncnt.optString("logo"));
				ap.score = conncnt.optDouble("mark");
				ap.rank = 2;
				result.add(ap);
			}
		}
		return result;
	}

	/**
	 * 获取此热点连接过的用户
	 * 
	 * @param mac
	 * @return
	 */
	public ArrayList<VisitorInfo> getVisitorListByMac(String mac) {
		// Unlike getVisitorList, this reads a smaller set of fields and takes visitDays from
		// "count". The result is empty on failure.
		ArrayList<VisitorInfo> result = new ArrayList<VisitorInfo>();
		JSONObject json = NetApi.getInstance(c).fetchVisitorListByMac(mac);
		Logger.debug("");

		if (isResponseOkWithContext(json, c)) {
			JSONArray array = json.optJSONArray("");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					VisitorInfo visitor = new VisitorInfo();
					visitor.nickName = obj.optString("nickName");
					visitor.userId = obj.optString("uhid");
					visitor.headUrl = obj.optString("headurl");
					visitor.phone = obj.optString("phone");
					visitor.source = obj.optString("device");
					visitor.time = obj.optString("date");
					visitor.visitDays = obj.optInt("count");
					result.add(visitor);
				}

			}
		}
		return result;
	}

	/**
	 * 获取无线热点的认证状态
	 * 
	 * @param info
	 *            无线热点信息
	 * @return 无线热点认证状态
	 */
	public UserSettings getWifiAuthStatus(TWifiInfo info) {
		// 获取本地数据
		UserSettings cached = getCachedAuthStatus(info.apId);
		// 获取服务器数据
		JSONObject result = NetApi.getInstance(c).fetchWifiAuthStatus(info.apId);
		Logger.debug("xxxx....getWifiAuthStatus");

		if (isResponseOkWithContext(result, c)) {
			cached.status = result.optInt("status");
			cached.reason = result.optString("reason");
			cached.imgUrl = result.optString("img");
			cached.store = result.optString("store");
			if (cached.apId == null) {
				cached.apId = info.apId;
			}
		}
		// Records whose status is STATUS_NONE or STATUS_UNKNOWN are not written back to the cache.
		if (cached.status != UserSettings.STATUS_NONE && cached.status != UserSettings.STATUS_UNKNOWN) {
			cache.saveAuthInfo(cached);
		}
		return cached;
	}

	/**
	 * 获取已保存过的授权数据
	 * 
	 * @param key
	 *            热点ID
	 * @return 缓存的授权数据
	 */
	public UserSettings getCachedAuthStatus(String key) {
		return cache.getAuthInfo(key);
	}

	/**
	 * 发送无线热点权限认证请求
	 */
	public boolean sendWifiAuthRequest(String apId, String store, String image) {
		// On success the local record is marked STATUS_PENDING with the submitted store and image,
		// so later reads of the cached status show the pending request before the server reports
		// it.
		JSONObject j1 = NetApi.getInstance(c).submitStore(apId, store, image);
		Logger.debug("xxxx....sendWifiAuthRequest");
		if (isResponseOkWithContext(j1, c)) {
			UserSettings us = getCachedAuthStatus(apId);
			us.imgUrl = image;
			us.store = store;
			us.status = UserSettings.STATUS_PENDING;
			us.apId = apId;
			cache.saveAuthInfo(us);
			return true;
		}
		return false;
	}

	/**
	 * 从服务器拿审核状态
	 * 
	 * @return
	 */
	public List<ApRecord> getAuditingStatFromNet() {
		// A successful reply with items stores the array text and returns the parsed records. A
		// successful empty reply removes the stored key. A failed check returns an empty list and
		// leaves the store as it was.
		JSONObject json = NetApi.getInstance(c).fetchAuditingStat();
		Logger.debug("xxxx....getAuditingStatFromNet");
		if (isResponseOkWithContext(json, c)) {
			JSONArray array = json.optJSONArray("");
			if (array != null && array.length() != 0) {
				List<ApRecord> result = parseAuditItems(array);
				store.put("audit", array.toString());
				return result;
			} else {
				store.remove("audit");
				return Collections.emptyList();
			}
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * 从缓存里面获取数据
	 * 
	 * @return
	 */
	public List<ApRecord> getCachedAuditingStat() {
		// A missing or unparsable stored value throws inside the try; the exception is swallowed,
		// array stays null, and an empty list is returned.
		JSONArray array = null;
		try {
			array = new JSONArray(store.get("audit"));
		} catch (Exception e) {
		}
		if (array != null && array.length() > 0) {
			return parseAuditItems(array);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Elements that are not JSON objects are skipped, so the result can be shorter than the array.
	 */
	private List<ApRecord> parseAuditItems(JSONArray array) {
		int len = array.length();
		List<ApRecord> result = new ArrayList<ApRecord>();
		for (int i = 0; i < len; i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				ApRecord r1 = new ApRecord();
				r1.apId = item.optString("");
				r1.ssid = item.optString("ssid");
				r1.bssid = item.optString("bssid");
				r1.status = item.optInt("status");
				r1.claimType = item.optInt("claimType");
				result.add(r1);
			}
		}
		return result;
	}

	/**
	 * 修改无线热点备注信息
	 * 
	 * @param mac
	 *            指定的无线热点ID
	 * @param comment
	 *            热点备注
	 * @return true 修改成功， 否则为false
	 */
	public boolean updateWifiComment(String mac, String comment) {
		// Returns only whether the reply check passed. Nothing is cached.
		JSONObject j1 = NetApi.getInstance(c).submitImage(mac, comment);
		Logger.debug("");
		if (isResponseOkWithContext(j1, c)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 提交无线热点密码
	 * 
	 * @param info
	 *            无线热点信息
	 * @param password
	 *            热点密码
	 * @param note
	 *            贡献说明
	 * @return 提交结果
	 */
	public StatusInfo submitApplication(TWifiInfo info, String password, String note) {
		StatusInfo s = new StatusInfo();
		JSONObject json = NetApi.getInstance(c).sharePassword(info, password, note);
		Logger.debug("xxxx....submitApplication");
		// On failure the message is read from the reply when one exists.
		if (isResponseOkWithContext(json, c)) {
			s.success = true;
		} else {
			s.success = false;
			s.message = json == null ? "" : json.optString("");
		}
		return s;
	}

	/**
	 * 提交第三方热点密码分享
	 * 
	 * @param info
	 *            无线热点信息
	 * @param password
	 *            热点密码
	 * @param note
	 *            贡献说明
	 * @return 提交结果
	 */
	public StatusInfo submitShareApplication(TWifiInfo info, String password, String note, SharePageInfo extras) {
		StatusInfo s = new StatusInfo();
		// the request's picture field carries the uploaded photos' URLs, joined by commas
		StringBuilder picUrl = new StringBuilder();
		// URLs are taken in a fixed order: head, first, second, extra, backup, third, with empty
		// ones skipped. If only head and second are set, the field becomes "head,second".
		for (String url : new String[] { extras.headImageUrl, extras.firstImageUrl, extras.secondImageUrl,
				extras.extraImageUrl, extras.backupImageUrl, extras.thirdImageUrl }) {
			if (!TextUtils.isEmpty(url)) {
				picUrl.append(picUrl.length() == 0 ? "" : ",").append(url);
			}
		}
		// This call returns a boolean, so a failure carries no server message.
		boolean b1 = NetApi.getInstance(c).submitShopShare(info, password, picUrl.toString(), extras);
		if (b1) {
			s.success = true;
		} else {
			s.success = false;
			s.message = "";
		}
		return s;
	}

	/**
	 * On success the message field carries the uploaded file's URL. On failure it carries
	 * user-facing error text.
	 */
	public StatusInfo uploadImage(String imagePath) {
		StatusInfo s = new StatusInfo();
		String imageUrl = NetApi.getInstance(c).uploadFile(imagePath);
		if (imageUrl != null) {
			s.success = true;
			s.message = imageUrl;
		} else {
			s.success = false;
			s.message = "图片上传失败，请稍后再试";
		}
		return s;
	}

	/**
	 * 请求第三方热点验证码
	 * 
	 * @param info
	 *            无线热点信息
	 * @return 成功时返回token， 否则为null
	 */
	public String getRequestToken(TWifiInfo info, String password) {
		JSONObject json = NetApi.getInstance(c).requestShareToken(info, password);
		Logger.debug("xxxx....getRequestToken");
		// Returns null when the check fails. Otherwise it returns whatever the token field holds.
		if (isResponseOkWithContext(json, c)) {
			String token = json.optString("token");
			return token;
		}
		return null;
	}

	/**
	 * 绑定设备给服务端
	 * 
	 * @param pushId
	 *            推送应用ID
	 * @return true 绑定如果成功， 否则为false
	 */
	public boolean updatePushId(String pushId) {
		JSONObject result = NetApi.getInstance(c).updatePushId(pushId);
		Logger.debug("");
		// 检查服务端返回的HTTP JSON数据是否有错误，如果无错误，则解析数据
		if (isResponseOkWithContext(result, c)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取本设备的店铺鉴权信息，如果shopInfo为空，则只返回状态
	 */
	public TaskState getShopInfo(ShopInfo shopInfo) {
		JSONObject result = NetApi.getInstance(c).fetchHostInfo();
		TaskState t = parseResult(result);
		// The flag goes into payload whether or not shopInfo is given. Detailed shop data is
		// applied only when shopInfo is non-null and the reply has a non-zero shopId.
		if (t.isSuccess() && result.optJSONObject(AppConstants.RESULT_KEY) != null) {
			JSONObject shopJson = result.optJSONObject(AppConstants.RESULT_KEY);
			t.payload = shopJson.optInt("flag");
			if (shopInfo != null) {

				shopInfo.setStatus(shopJson.optInt("flag"));

				int shopId = shopJson.optInt("shopId");
				if (shopId != 0) {
					shopInfo.setShopId(shopId);
					JSONObject detail = shopJson.optJSONObject("shopDetailResponse");
					// The detail object is applied first, and fillFromCurrentShop then runs on the
					// updated object.
					ShopJsonMapper.applyShopJson(detail, shopInfo);
					ShopJsonMapper.fillFromCurrentShop(shopInfo);
				}
			}
		}
		return t;
	}

	/**
	 * 获取服务类型列表
	 * 
	 * @return
	 */
	public List<BrandCategory> getServiceList() {
		JSONObject json = NetApi.getInstance(c).fetchServiceList();
		// Returns null, not an empty list, when the check fails or the result array is missing.
		if (isResponseOk(json)) {
			JSONArray array = json.optJSONArray(AppConstants.RESULT_KEY);
			if (array != null) {
				return parseServiceTree(null, array);
			}
		}
		return null;
	}

	/**
	 * Recursively builds the category tree, with each node's parent set to bc and its children
	 * parsed from secServiceList. When no valid objects are found the result is null, not an empty
	 * list, so leaf nodes end up with null children. For example, a service with two sub-entries
	 * gets two children whose own children are null.
	 */
	private List<BrandCategory> parseServiceTree(BrandCategory bc, JSONArray ja) {
		List<BrandCategory> result = null;
		if (ja != null) {
			int len = ja.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = ja.optJSONObject(i);
				BrandCategory t1 = json == null ? null : new BrandCategory();
				if (t1 != null) {
					t1.setCategoryId(json.optString("serviceId"));
					t1.setCategoryName(json.optString("serviceName"));
					t1.setParent(bc);
					t1.setChildren(parseServiceTree(t1, json.optJSONArray("secServiceList")));
				}
				if (t1 != null) {
					if (result == null) {
						result = new ArrayList<BrandCategory>();
					}
					result.add(t1);
				}
			}
		}
		return result;
	}

	/**
	 * 新店铺认证
	 * 
	 * @param shopInfo
	 * @return
	 */
	public TaskState queryShop(ShopInfo shopInfo) {
		TaskState s1 = new TaskState();
		JSONObject json = NetApi.getInstance(c).submitShopInfo(shopInfo);
		// A null or empty reply is treated as a failure before parseResult is called.
		if (json == null || json.length() == 0) {
			s1.setSuccess(false);
			s1.message = "";
			return s1;
		}
		TaskState t = parseResult(json);
		if (t != null && t.isSuccess()) {
			JSONObject json1 = json.optJSONObject(AppConstants.RESULT_KEY);
			if (json1 != null) {
				int shopId = json1.optInt("shopId");
				// Success requires a non-zero shopId, which becomes the payload. A result object
				// with shopId 0 leaves s1 as newly constructed.
				if (shopId != 0) {
					s1.setSuccess(true);
					s1.payload = shopId;
				}
			} else {
				s1.setSuccess(false);
				s1.message = "";
			}
		} else {
			s1.setSuccess(false);
			s1.message = TextUtils.isEmpty(t.message) ? "" : t.message;
		}
		return s1;
	}

	/**
	 * 查询二维码
	 * 
	 * @param qrCode
	 * @return
	 */
	public TaskState queryShopByCode(String qrCode) {
		TaskState s1 = new TaskState();
		JSONObject json = NetApi.getInstance(c).fetchByQrcode(qrCode);
		if (json == null || json.length() == 0) {
			s1.setSuccess(false);
			s1.message = "";
			return s1;
		}
		TaskState t = parseResult(json);
		// On success the parsed TaskState itself is returned, with whatever payload parseResult
		// set. Otherwise a failed state carrying the server message is returned.
		if (t == null || !t.isSuccess()) {
			s1.setSuccess(false);
			s1.message = TextUtils.isEmpty(t.message) ? "" : t.message;
			t = s1;
		}
		return t;
	}

	/**
	 * 通过推荐人编码查询推荐人信息
	 */
	public TaskState queryProxyInfo(String proxyNo) {
		TaskState s1 = new TaskState();
		JSONObject json = NetApi.getInstance(c).fetchByProxyNo(proxyNo);
		if (json == null || json.length() == 0) {
			s1.setSuccess(false);
			s1.message = "";
			return s1;
		}
		TaskState t = parseResult(json);
		if (t != null && t.isSuccess()) {
			// On success the payload is a two-element array of proxy number and proxy name. Both
			// stay null when the result object is missing.
			t.payload = new String[2];
			JSONObject json1 = json.optJSONObject(AppConstants.RESULT_KEY);
			if (json1 != null) {
				((String[]) t.payload)[0] = json1.optString("proxyNo");
				((String[]) t.payload)[1] = json1.optString("proxyName");
			}
		} else {
			s1.setSuccess(false);
			s1.message = TextUtils.isEmpty(t.message) ? "" : t.message;
			t = s1;
		}
		return t;
	}

	/**
	 * 通过店铺ID查询店铺wifi
	 * 
	 * @param shopId
	 * @return 返回商家无线热点
	 */
	public TaskState queryShopWifiList(int shopId) {
		TaskState s1 = new TaskState();
		JSONObject json = NetApi.getInstance(c).fetchByShopId(shopId);
		if (json == null || json.length() == 0) {
			s1.setSuccess(false);
			s1.message = "";
			return s1;
		}
		TaskState t = parseResult(json);
		if (t != null && t.isSuccess()) {
			// On success the payload is a list with one GroupRecord per array element. A missing
			// array is reported as a failure.
			JSONArray resultArray = json.optJSONArray(AppConstants.RESULT_KEY);
			if (resultArray != null) {
				List<GroupRecord> ext = new ArrayList<GroupRecord>();
				int len = resultArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject tmp = resultArray.optJSONObject(i);
					String mac = tmp.optString("");
					String ssid = tmp.optString("ssid");
					String bssid = tmp.optString("bssid");
					int shopid = tmp.optInt("shopid");
					int wifiType = tmp.optInt("wifiType");
					GroupRecord g = new GroupRecord();
					g.mac = mac;
					g.ssid = ssid;
					g.bssid = bssid;
					g.shopId = shopid;
					g.wifiType = wifiType;
					ext.add(g);
				}
				s1.setSuccess(true);
				s1.payload = ext;
			} else {
				s1.setSuccess(false);
				s1.message = "";
			}
		} else {
			s1.setSuccess(false);
			s1.message = TextUtils.isEmpty(t.message) ? "" : t.message;
		}

		return s1;
	}

	/**
	 * 获取本店铺的分享状态
	 */
	public TaskState queryShareStatus(int hotType, int shopId, TWifiInfo info) {
		// The parsed state is returned as is. On success its payload is the integer isShare value
		// from the result object, when that object is present.
		JSONObject json = NetApi.getInstance(c).submitShareRecord(hotType, shopId, info);
		TaskState t = parseResult(json);
		if (t != null && t.isSuccess()) {
			JSONObject json1 = json.optJSONObject(AppConstants.RESULT_KEY);
			if (json1 != null) {
				t.payload = json1.optInt("isShare");
			}
		}
		return t;
	}
}
