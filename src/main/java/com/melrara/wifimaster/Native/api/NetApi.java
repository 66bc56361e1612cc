/*
 * Wraps the app's server calls in a process-wide singleton. Most public methods copy the server's
 * public parameters, add their own fields, and hand the map to buildParams, which packs the fields
 * as encrypted JSON, adds identity fields and a signature, posts it with HttpUtils, and turns the
 * reply into a JSONObject through parseJson. A second group (uploadFile, submitShopShare,
 * requestHotSpotShare) first requires ensureDHID to succeed. That group serialises a protobuf
 * request, wraps it with getRequest, posts the bytes through WkHttp, and unwraps the reply with
 * getResponse using the same wrapped body. Location-bearing requests share formatCoordinate, and
 * separately encrypted passwords go through encryptParam. Failures come back as null, false or a
 * TaskState whose state is -1.
 */
package com.melrara.wifimaster.Native.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.bluefay.core.HttpUtils;
import com.bluefay.log.Logger;
import com.elbebex.core.WkApplication;
import com.elbebex.core.WkHttp;
import com.elbebex.core.WkMessageDigest;
import com.elbebex.core.WkSecretKey;
import com.elbebex.core.WkServer;
import com.elbebex.core.protobuf.PBResponse;
import com.elbebex.task.protobuf.HotSpotShareRequestOuterClass.HotSpotShareRequest;
import com.elbebex.task.protobuf.HotSpotShareResponseOuterClass.HotSpotShareResponse;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageInfo;
import com.melrara.wifimaster.Native.Struct.ApOwnerRecord;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.FileUtils;
import com.wk.file.upload.proto.FileUploadRequestOuterClass.FileUploadRequest;
import com.wk.file.upload.proto.FileUploadResponseOuterClass.FileUploadResponse;
import com.wk.shop.share.api.core.model.proto.ShopShareRequestOuterClass.ShopShareRequest;
import com.wk.shop.share.api.core.model.proto.ShopShareResponseOuterClass.ShopShareResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request state: each endpoint method builds a fresh parameter map from
 * WkApplication.getServer(), so the only shared state is the singleton and the Context it
 * captured.
 */
public class NetApi {
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static NetApi instance;
	/**
	 * Used only to look up the package version code and the device location; the identity fields
	 * come from WkServer instead.
	 */
	private Context context;
	private String logTag = "NetInterface";

	private NetApi(Context c) {
		this.context = c;
	}

	/**
	 * The Context from the first call is the one kept; later calls return the same instance and
	 * ignore their argument, so passing an application-level Context avoids holding a short-lived
	 * one for the whole process.
	 */
	public static NetApi getInstance(Context c) {
		if (instance == null) {
			instance = new NetApi(c);
		}
		return instance;
	}

	/**
	 * Packs the request the same way as buildParams but adds one more entry before the version
	 * code; uploadImage is its only caller. The caller's map is consumed: its entries are
	 * serialised to JSON, the map is cleared and refilled with the envelope, and that same map
	 * object is returned.
	 */
	private HashMap<String, String> buildPidParams(WkServer context,
			HashMap<String, String> params, String pid) {

		// Snapshots the caller's fields as JSON before clear() wipes them; the snapshot becomes
		// the encrypted payload, so moving this below the clear would send an empty JSON object.
		String data = new JSONObject(params).toString();
		Logger.debug(logTag, params.keySet().toString());
		// 重置所有参数
		params.clear();

		try {
			PackageInfo pInfo = null;
			PackageManager packageManager = this.context.getPackageManager();
			try {
				// The version code sent below comes from this lookup; if it fails, pInfo stays
				// null, the later dereference ends in the outer catch, and the map is returned
				// without the version and signature entries.
				pInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			params.put("appId", context.getAppId());
			params.put("pid", pid);

			// The JSON payload is URI-encoded and then AES-encrypted with the server's key and IV,
			// so the caller's field names and values travel only inside this one entry.
			params.put("",
					WkSecretKey.encryptAES(Uri.encode(data.trim(), "UTF-8"), context.getAesKey(), context.getAesIv()));
			params.put("", "");
			params.put("", "");
			params.put("dhid", context.getDHID());
			params.put("", "");
			params.put("", String.valueOf(pInfo.versionCode));
			// Must stay the last put: the signature is computed with the MD5 key over the entries
			// already in the map, so an entry added after it would not be covered.
			params.put("sign", WkMessageDigest.sign(params, context.getMd5Key()));
		} catch (Exception e) {
			// Exceptions are only logged and the map is returned as filled so far, so the caller
			// still posts a request when packing fails partway.
			Logger.error(e);
		}

		return params;
	}

	/**
	 * Envelope builder for every form-style endpoint except uploadImage. For example,
	 * fetchByDay(7) puts the public parameters plus day "7" into one JSON string, which is
	 * encrypted into a single entry; the cleared map then carries appId, pid, dhid, the version
	 * code and finally sign.
	 */
	private HashMap<String, String> buildParams(WkServer context,
			HashMap<String, String> params, String pid) {

		String data = new JSONObject(params).toString();
		Logger.debug(logTag, params.keySet().toString());
		// 重置所有参数
		params.clear();

		try {
			PackageInfo pInfo = null;
			PackageManager packageManager = this.context.getPackageManager();
			try {
				pInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			params.put("appId", context.getAppId());
			params.put("pid", pid);

			params.put("",
					WkSecretKey.encryptAES(Uri.encode(data.trim(), "UTF-8"), context.getAesKey(), context.getAesIv()));
			params.put("", "");
			params.put("", "");
			params.put("dhid", context.getDHID());
			params.put("", String.valueOf(pInfo.versionCode));
			// Stays last for the same reason as in buildPidParams: the signature covers only what
			// is already in the map.
			params.put("sign", WkMessageDigest.sign(params, context.getMd5Key()));
		} catch (Exception e) {
			Logger.error(e);
		}

		return params;
	}

	/**
	 * Returns null for a null or empty body and also for text that does not parse as a JSON
	 * object, so every caller of the endpoint methods must null-check the result before reading
	 * fields.
	 */
	private JSONObject parseJson(String json) {
		JSONObject result = null;
		if (null == json || 0 == json.length()) {
			return null;
		}

		try {
			result = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Shows the shared endpoint pattern: copy the public parameters, add the request fields, pack
	 * them with buildParams, post to API_URL and parse the reply.
	 */
	public JSONObject deleteWifiInfo(String apId) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", apId);
		params = buildParams(context, params, "");
		
		// HttpUtils.post returns the reply body as a String, so the call blocks; this method and
		// the ones like it have to run off Android's main thread.
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchBySinceId(String sinceId) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		// A null sinceId leaves the field out entirely, so the request then carries no cursor.
		if (sinceId != null) {
			params.put("sinceId", sinceId);
		}
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchSelfStatistics() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject checkIn() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchUserInfo() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchByAuthCode(String authCode) {
		final WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("authCode", authCode);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject syncUserToken() {
		final WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		// Unlike the other account calls above, this one posts to SHOP_API_URL, the endpoint the
		// merchant methods further down use.
		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}
	
	public JSONObject fetchByMsgPage(String messageId, String pageSize) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		// TextUtils.isEmpty treats both null and "" as absent, so each argument can be omitted
		// independently of the other.
		if (!TextUtils.isEmpty(messageId)) {
			params.put("msgId", messageId);
		}
		if (!TextUtils.isEmpty(pageSize)) {
			params.put("psize", pageSize);
		}
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}
	
	/**
	 * Wraps the single id in a JSON array before sending; for messageId "42" the messageIds field
	 * carries the text ["42"].
	 */
	public JSONObject fetchByMessageIds(String messageId) {
		JSONArray array = new JSONArray();
		array.put(messageId);
		
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("messageIds", array.toString());
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject submitWifiInfo(TWifiInfo wifiInfo) {
		WkServer context = WkApplication.getServer();
		// Declared as a raw HashMap, so the later assignment from buildParams compiles as an
		// unchecked conversion. socialType is turned into text by concatenation, and storeType,
		// apType and the coordinates by String.valueOf; latitude 31.5 gives lat "31.5".
		HashMap params = context.getPublicParams();
		
		params.put("", wifiInfo.apId);
		params.put("homepage", wifiInfo.homepage);
		params.put("nickName", wifiInfo.nickName);
		params.put("provinceCode", wifiInfo.provinceCode);
		params.put("cityCode", wifiInfo.cityCode);
		params.put("areaCode", wifiInfo.areaCode);
		params.put("address", wifiInfo.address);
		params.put("description", wifiInfo.description);
		params.put("socialType", wifiInfo.socialType + "");
		params.put("storeType", String.valueOf(wifiInfo.storeType));
		params.put("apType", String.valueOf(wifiInfo.apType));
		params.put("socialInfo", wifiInfo.socialInfo);
		params.put("imgUrl", wifiInfo.logo);
		params.put("lat", String.valueOf(wifiInfo.latitude));
		params.put("lng", String.valueOf(wifiInfo.longitude));
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * The day count travels as decimal text, so 7 becomes "7".
	 */
	public JSONObject fetchByDay(int day) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("day", String.valueOf(day));
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}
	
	public JSONObject fetchVisitorList(String ssid, String bssid) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("date", ssid);
		params.put("", bssid);
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * The three profile fields are put even when null; compare updateShopProfile, which skips null
	 * arguments.
	 */
	public JSONObject updateProfile(String nickname, String gender,
			String headurl) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("nickname", nickname);
		params.put("gender", gender);
		params.put("headurl", headurl);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchPendingBonuses() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject setCashPriLevel(String cashPriLevel) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("cashPriLevel", cashPriLevel);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject setPointPriLevel(String pointPriLevel) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("pointPriLevel", pointPriLevel);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject updateCashPriLevel(String cashPriLevel) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("cashPriLevel", cashPriLevel);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchBestAps() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchVisitorListByMac(String mac) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", mac);
		params = buildParams(context, params, "");
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * apRefIds must be non-null, and an empty list sends the text []. Each record becomes one JSON
	 * object in list order. A null ssid or bssid is simply absent from its object, because
	 * org.json's put with a null value removes the key.
	 */
	public JSONObject submitApRefs(ArrayList<ApOwnerRecord> apRefIds) {
		JSONArray apRefs = new JSONArray();
		for(final ApOwnerRecord item : apRefIds) {
			final JSONObject ap = new JSONObject();
			try {
				ap.put("", "");
				ap.put("ssid", item.ssid);
				ap.put("bssid", item.bssid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			apRefs.put(ap);
		}

		final WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("apRefIds", apRefs.toString());
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject submitStore(String id, String store, String imageUrl) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", id);
		params.put("store", store);
		params.put("imgUrl", imageUrl);
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchWifiAuthStatus(String apId) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", apId);
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * Sends the file at imagePath to IMAGE_UPLOAD_URL with content type image/jpg, using the
	 * buildPidParams envelope rather than buildParams.
	 */
	public JSONObject uploadImage(String imagePath) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();

		params.put("", "");

		params = buildPidParams(context, params, "");
		
		final String result = HttpUtils.postFile(AppConstants.IMAGE_UPLOAD_URL, params, imagePath,
				"image/jpg");
		return parseJson(result);
	}

	public JSONObject fetchWifiInfo(String apId) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", apId);
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchBySsidBssid(String ssid, String bssid) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("ssid", ssid);
		params.put("bssid", bssid);
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchAuditingStat() {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");
		// Logs the packed map, including dhid and sign, at info level before sending.
		Logger.info(("xxxx....getAuditingStat " + params.toString()));
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	public JSONObject submitImage(String id, String imageUrl) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("", id);
		params.put("imgUrl", imageUrl);
		
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * Puts the password into the payload as given. sharePassword differs by encrypting it
	 * separately with encryptParam and by adding token, nickName and storeType.
	 */
	public JSONObject requestShareToken(TWifiInfo wifiInfo, String password) {
		WkServer context = WkApplication.getServer();
		HashMap params = context.getPublicParams();
		params.put("password", password);
		params.put("ssid", wifiInfo.ssid);
		params.put("bssid", wifiInfo.bssid);
		// Copies the public parameter chanId from the same map; HashMap.get yields null when
		// getPublicParams did not supply that key.
		params.put("channel", params.get("chanId"));
		// Coordinates are cut to at most 16 characters by formatCoordinate; with no location fix,
		// both are sent as "0".
		Location location = AppUtils.getLocation(this.context);
		if(location != null){
			params.put("longitude", formatCoordinate(location.getLongitude(), 16));
			params.put("latitude", formatCoordinate(location.getLatitude(), 16));
		}else{
			params.put("longitude", "0");
			params.put("latitude", "0");
		}
		
		params.put("platform", "android");
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}
	
	public JSONObject sharePassword(
			TWifiInfo wifiInfo, String password, String token) {
		WkServer context = WkApplication.getServer();
		HashMap params = context.getPublicParams();
		// encryptParam returns null when encoding or encryption throws, in which case the password
		// key holds a null value.
		params.put("password", encryptParam(password));
		params.put("token", token);
		params.put("ssid", wifiInfo.ssid);
		params.put("bssid", wifiInfo.bssid);
		params.put("channel", params.get("chanId"));
		params.put("nickName", wifiInfo.nickName);
		params.put("storeType", String.valueOf(wifiInfo.storeType));
		Location location = AppUtils.getLocation(this.context);
		if(location != null){
			params.put("longitude", formatCoordinate(location.getLongitude(), 16));
			params.put("latitude", formatCoordinate(location.getLatitude(), 16));
		}else{
			params.put("longitude", "0");
			params.put("latitude", "0");
		}
		
		params.put("platform", "android");
		params = buildParams(context, params, "");
		
		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}
	
	/**
	 * Returns the server-assigned URL of the uploaded file, or null at the first failed step:
	 * device id not ready, unreadable file, empty reply, unsuccessful response or unparsable
	 * payload. The whole file is read into memory and sent as one protobuf message.
	 */
	public String uploadFile(String path) {
        WkServer context = WkApplication.getServer();
        // Nothing is read or sent unless ensureDHID reports success.
        boolean init = context.ensureDHID("", false);
        if (!init) {
            return null;
        }
        FileUploadRequest.Builder builder = FileUploadRequest.newBuilder();
        builder.setCategory("");
        final String name = FileUtils.getFileName(path);
        try {
            builder.setContent(com.google.protobuf.ByteString.copyFrom(FileUtils.readBytes(new File(path))));
        } catch (IOException e) {
            return null;
        }
        builder.setFileName(name);
        byte[] body = builder.build().toByteArray();
        if (body == null) {
            return null;
        }
        // getRequest wraps the serialised message, and the wrapped bytes stay in body because they
        // are passed again to getResponse together with the reply.
        body = context.getRequest("", body);
        // Blocking POST with two 30 000 ms timeouts, so a stalled server can hold the calling
        // thread for tens of seconds.
        byte[] data = WkHttp.post(AppConstants.FILE_UPLOAD_URL,
                body, 30 * 1000, 30 * 1000);
        if (data == null || data.length == 0) {
            return null;
        }
        // Only a successful PBResponse is parsed; any other status returns null without reading
        // server data.
        PBResponse response = context.getResponse("", data, body);
        if (response.isSuccess()) {
            try {
                FileUploadResponse build = FileUploadResponse.parseFrom(response.getServerData());
                return build.getUrl();
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                Logger.error(e);
            }
        }
        return null;
    }

    /**
     * 分享商户密码上报
     */
    public boolean submitShopShare(TWifiInfo wifiInfo, String strPwd, String picUrl, SharePageInfo sharePageInfo) {
        WkServer context = WkApplication.getServer();
        // 判断是否初始化成功
        boolean init = context.ensureDHID("", false);
        if (!init) {
            return false;
        }
        // The server object is fetched again after ensureDHID, so the ids read below are taken
        // after initialisation.
        context = WkApplication.getServer();
        ShopShareRequest.Builder builder = ShopShareRequest.newBuilder();
        // Protobuf setters throw NullPointerException on null, so the nullable strings are
        // replaced by empty ones before they are set.
        builder.setUhid(context.getUHID() == null ? "" : context.getUHID());
        builder.setDhid(context.getDHID() == null ? "" : context.getDHID());
        builder.setSsid(wifiInfo.ssid == null ? "" : wifiInfo.ssid);
        builder.setBssid(wifiInfo.bssid == null ? "" : wifiInfo.bssid);
        // The password is URL-encoded and AES-encrypted on its own here, because this request does
        // not go through buildParams.
        strPwd = encryptParam(strPwd);
        builder.setPassword(strPwd == null ? "" : strPwd);
        builder.setSource("");
        builder.setChannelId(context.getChannelID() == null ? "" : context.getChannelID());
        builder.setNickName(wifiInfo.nickName == null ? "" : wifiInfo.nickName);
        builder.setRemark(sharePageInfo.remark == null ? "" : sharePageInfo.remark);

        // shareType picks the variant. 1 sends hotType "5" with personalTitle, and 2 sends hotType
        // "1" with shopTitle; description, label, address, business hours and contact are set in
        // both. Any other value returns false before anything is sent.
        if (sharePageInfo.shareType == 1) {
            builder.setHotType("5");
            builder.setShareType(1);
            builder.setPersonalTitle(sharePageInfo.personalTitle == null ? "" : sharePageInfo.personalTitle);
            builder.setDescription(sharePageInfo.description == null ? "" : sharePageInfo.description);
            builder.setLabel(sharePageInfo.label == null ? "" : sharePageInfo.label);
            builder.setAddress(sharePageInfo.address == null ? "" : sharePageInfo.address);
            builder.setBusinessHours(sharePageInfo.businessHours == null ? "" : sharePageInfo.businessHours);
            builder.setContact(sharePageInfo.contact == null ? "" : sharePageInfo.contact);
        } else if (sharePageInfo.shareType == 2) {
            builder.setHotType("1");
            builder.setShareType(2);
            builder.setShopTitle(sharePageInfo.shopTitle == null ? "" : sharePageInfo.shopTitle);
            builder.setDescription(sharePageInfo.description == null ? "" : sharePageInfo.description);
            builder.setLabel(sharePageInfo.label == null ? "" : sharePageInfo.label);
            builder.setAddress(sharePageInfo.address == null ? "" : sharePageInfo.address);
            builder.setBusinessHours(sharePageInfo.businessHours == null ? "" : sharePageInfo.businessHours);
            builder.setContact(sharePageInfo.contact == null ? "" : sharePageInfo.contact);
        } else {
            return false;
        }
        builder.setExtra("");
        final Location location = AppUtils.getLocation(this.context);
        if (location != null) {
            builder.setLongitude(formatCoordinate(location.getLongitude(), 16));
            builder.setLatitude(formatCoordinate(location.getLatitude(), 16));
        } else {
            builder.setLongitude("0");
            builder.setLatitude("0");
        }
        builder.setPlatform("android");
        builder.setPicUrl(picUrl);

        byte[] body = builder.build().toByteArray();
        if (body == null) {
            return false;
        }
        // Wrapped with getRequest, and the wrapped bytes are reused in getResponse, as in
        // uploadFile.
        body = WkApplication.getServer().getRequest("", body);
        byte[] data = WkHttp.post(AppConstants.SHOP_SHARE_URL,
                body, 1000 * 30, 1000 * 30);
        if (data == null || data.length == 0) {
            return false;
        }
        PBResponse response = WkApplication.getServer().getResponse("", data, body);
        if (response.isSuccess()) {
            ShopShareResponse build = null;
            try {
                build = ShopShareResponse.parseFrom(response.getServerData());
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                e.printStackTrace();
                return false;
            }
            // The reply's boolean result is the method's result; false also covers every earlier
            // failure, so callers cannot tell a refused share from a transport or parse error.
            return build.getResult();
        } else {
            return false;
        }
    }

	/**
	 * URL-encodes with UTF-8 and then AES-encrypts with the server's key and IV. Any exception,
	 * including the NullPointerException URLEncoder throws for a null input, is printed, and null
	 * is returned instead.
	 */
	private String encryptParam(String param) {
        try {
            WkServer server = WkApplication.getServer();
            param = URLEncoder.encode(param, "UTF-8");
            return WkSecretKey.encryptAES(param, server.getAesKey(), server.getAesIv());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Truncates rather than rounds the default double-to-text form: 113.32456789012345 (18
	 * characters) with max 16 becomes "113.324567890123", while shorter text such as "22.5" is
	 * returned unchanged.
	 */
	private String formatCoordinate(double coordinate, int max) {
        String coordinateStr = coordinate + "";
        if (coordinateStr.length() > max) {
            coordinateStr = coordinateStr.substring(0, max);
        }
        return coordinateStr;
    }

	/**
	 * 更新PUSH ID
	 */
	public JSONObject updatePushId(String pushId) {
		// The push id is sent as given under pushid; the reply is parsed like every other
		// form-style call.
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("pushid", pushId);
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}

	/**
	 * 更新商家信息
	 * @param nickname	商家昵称
	 * @param gender	商家性别
	 * @param headurl	商家头像
	 * @param hostType	商家类型
	 * @return	json
	 */
	public JSONObject updateShopProfile(String nickname, String gender,
									String headurl, String hostType) {
		// Only the non-null arguments are sent, so a caller changing just the nickname passes null
		// for the rest.
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		if (null != nickname) {
			params.put("nickname", nickname);
		}
		if (null != gender) {
			params.put("gender", gender);
		}
		if (null != headurl) {
			params.put("headurl", headurl);
		}
		if (null != hostType) {
			params.put("hostType", hostType);
		}
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.API_URL, params);
		return parseJson(result);
	}


	/**
	 * 以下是商家API
	 *
	 */

	public JSONObject fetchHostInfo() {
		// From here on, the form-style merchant calls post to SHOP_API_URL, with the same
		// buildParams envelope as the API_URL calls.
		final WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	public JSONObject submitShopInfo(ShopInfo shopInfo) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("shopAddress", shopInfo.getShopAddress());
		params.put("provinceId", shopInfo.getProvinceId());
		params.put("cityId", shopInfo.getCityId());
		params.put("areaId", shopInfo.getAreaId());
		params.put("longitude", shopInfo.getLongitude());
		params.put("latitude", shopInfo.getLatitude());
		params.put("shopName", shopInfo.getShopName());
		params.put("businessLicensePic", shopInfo.getBusinessLicensePic());
		params.put("idCardFrontPic", shopInfo.getIdCardFrontPic());
		params.put("idCardReversePic", shopInfo.getIdCardReversePic());
		// proxyNo is left out when it is null or empty.
		if (!TextUtils.isEmpty(shopInfo.getProxyNo()) &&
				!TextUtils.equals("", shopInfo.getProxyNo())) {
			params.put("proxyNo", shopInfo.getProxyNo());
		}
		params.put("shopPicPath", shopInfo.getHeaderPic());
		BrandCategory shopCategory = shopInfo.getShopCategory();
		// Category and subcategory ids are each sent only when the matching object is set, so a
		// subcategory can be sent without a category.
		if (shopCategory != null) {
			params.put("serviceType", shopCategory.getCategoryId());
		}
		BrandCategory shopSubCategory = shopInfo.getShopSubCategory();
		if (shopSubCategory != null) {
			params.put("serviceSubType", shopSubCategory.getCategoryId());
		}
		params.put("", shopInfo.getContactUser());
		params.put("openTime", shopInfo.getBusinessTimes());

		// brandId is sent only when there is both a brand object and a non-empty id.
		if (shopInfo.getBrandInfo() != null &&
				!TextUtils.isEmpty(shopInfo.getBrandInfo().getId())) {
			params.put("brandId", shopInfo.getBrandInfo().getId());
		}
		// A shopId of 0 leaves the field out; any other value is sent as decimal text.
		if (shopInfo.getShopId() != 0) {
			params.put("shopId", String.valueOf(shopInfo.getShopId()));
		}

		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	public JSONObject fetchServiceList() {
		final WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	/**
	 * Reports the outcome in a TaskState instead of throwing. state is -1, with a message, for no
	 * network, no valid device id, empty reply, parse error or unsuccessful response; otherwise
	 * setSuccess records whether the reply's flag equals "1". Blocks the caller through the wait
	 * loop and the network timeouts.
	 */
	public TaskState requestHotSpotShare(boolean isCheck, int hotType,
										String ssid, String bssid,
										String hotPwd, int shopId) {
		// 限制重试, 最多 5次 每次会停止 2秒
		if (isCheck) {
			int count = 0;
			// With isCheck set, waits 2 s before each of at most 5 connectivity checks and stops
			// at the first connected one, so the wait lasts between 2 s and 10 s. The check after
			// the loop still decides whether to go on.
			while (++count <= 5) {
				try {
					Thread.sleep(2 * 1000);
				} catch (Throwable e) {
				}
				if (AppUtils.isNetworkConnected(WkApplication.getAppContext())) {
					break;
				}
			}
		}
		final TaskState taskState = new TaskState();
		// Re-checked whether or not the loop ran, so isCheck only adds waiting time and never
		// skips this test.
		if (!AppUtils.isNetworkConnected(WkApplication.getAppContext())) {
			taskState.state = -1;
			taskState.message = "没有连接到网络";
			return taskState;
		}
		// 判断是否初始化成功
		WkServer context = WkApplication.getServer();
		boolean init = context.ensureDHID("", false);
		if (!init) {
			taskState.state = -1;
			taskState.message = "未检测到合法的设备ID";
			return taskState;
		}
		HotSpotShareRequest.Builder builder = HotSpotShareRequest.newBuilder();
		builder.setHotType(String.valueOf(hotType));
		builder.setSsid(ssid);
		builder.setBssid(bssid);
		builder.setHotpwd(hotPwd);
		builder.setShopId(shopId);
		byte[] body = builder.build().toByteArray();
		if (body == null) {
			taskState.state = -1;
			taskState.message = "";
			return taskState;
		}
		context = WkApplication.getServer();
		// The wrapped bytes are kept for the getResponse call below, as in uploadFile.
		body = context.getRequest("", body);
		// HTTP POST
		final byte[] data = WkHttp.post(AppConstants.HOTSPOT_SHARE_URL,
				body, 30 * 1000, 30 * 1000);
		if (data == null || data.length == 0) {
			taskState.state = -1;
			taskState.message = "";
			return taskState;
		}
		// 验证
		PBResponse response = context.getResponse("", data, body);
		if (response.isSuccess()) {
			try {
				// Any flag other than "1" is passed to setSuccess as false, so a reply without the
				// expected flag counts as a failed share rather than an error.
				final String flag = HotSpotShareResponse.parseFrom(response.getServerData()).getFlag();
				taskState.setSuccess(TextUtils.equals(flag, "1"));
			} catch (Throwable e) {
				taskState.state = -1;
				taskState.message = e.getMessage();
				return taskState;
			}
		} else {// 没有认证成功
			taskState.state = -1;
			// The server's retmsg becomes the TaskState message for an unsuccessful response.
			taskState.message = response.getRetmsg();
			return taskState;
		}

		return taskState;
	}

	/**
	 * 根据二维码场景令牌获取
	 */
	public JSONObject fetchByQrcode(String qrcodeSceneToken) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		// The scene token is sent under the key qrcode on the shop endpoint.
		params.put("qrcode", qrcodeSceneToken);
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}


	/**
	 * 根据代理编号获取代理信息
	 */
	public JSONObject fetchByProxyNo(String proxyNo) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("proxyNo", proxyNo);
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	/**
	 * 根据商户Id获取信息
	 */
	public JSONObject fetchByShopId(int shopId) {
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		// The shop id is sent as decimal text, so 0 is sent as "0" here, unlike in submitShopInfo.
		params.put("shopId", String.valueOf(shopId));
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	/**
	 * 上报商户热点分享记录
	 * @param shopId 商户id
	 * @param wifiInfo 商户分享热点信息
	 */
	public JSONObject submitShareRecord(int hotType, int shopId, TWifiInfo wifiInfo) {
		// wifiInfo must be non-null. Its ssid and bssid go under shareSsid and shareBssid, and
		// hotType and shopId are sent as decimal text.
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params.put("shopId", String.valueOf(shopId));
		params.put("shareSsid", wifiInfo.ssid);
		params.put("shareBssid", wifiInfo.bssid);
		params.put("hotType", String.valueOf(hotType));

		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}

	/**
	 * 获取分享指引
	 */
	public JSONObject fetchGuideInfo() {
		// No fields beyond the public parameters; the reply is parsed like the other shop calls.
		WkServer context = WkApplication.getServer();
		HashMap<String, String> params = context.getPublicParams();
		params = buildParams(context, params, "");

		final String result = HttpUtils.post(AppConstants.SHOP_API_URL, params);
		return parseJson(result);
	}




}
