/*
 * Runnable that performs one GET request against the map web service and reports the parsed result
 * through a Callback. Static factories build the parameter map, the target URL and the matching
 * ResponseParser subclass. run then adds the API key read from manifest meta-data, appends the
 * encoded parameters to the URL, fetches the body and hands it to the parser. The outcome is
 * mapped to a callback code: 10 when parsing yields nothing, 1 with data on success, and 0 with
 * the service's info text otherwise.
 */
package com.melrara.wifimaster.amap.parser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bluefay.core.Callback;
import com.bluefay.core.HttpUtils;
import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.amap.api.ApiResponse;
import com.melrara.wifimaster.util.AppUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestTask implements Runnable {

    /**
     * Shared by all tasks; it is loaded lazily on the first run and never reloaded.
     */
    private static String apiKey;
    private String url;
    private ResponseParser parser;
    private Map<String, String> params;
    private Callback callback;

    private HttpRequestTask(ResponseParser parser, String url, Map<String, String> params,
                            Callback callback) {
        this.parser = parser;
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        // 从manifest的meta-data中读取Web API Key
        if (apiKey == null) {
            // Double-checked locking so that concurrent first runs read the meta-data only once.
            synchronized (HttpRequestTask.class) {
                if (apiKey == null) {
                    ApplicationInfo appInfo = null;
                    try {
                        Context ctx = WkApplication.getAppContext();
                        appInfo = ctx.getPackageManager().getApplicationInfo(
                                ctx.getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    apiKey = appInfo.metaData.getString("AMapWebAPIKey");
                }
            }
        }
        // 加上key参数
        if (params == null) {
            params = new HashMap<>();
        }
        // The key is added to the caller's map and the parameters are appended to url below, so
        // running the same task again appends every parameter a second time.
        params.put("key", apiKey);
        // 拼接url链接
        boolean hasParams = false;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Once the URL already holds a '?', every entry is joined with '&'; e.g.
            // ".../geo?parameters" with address and key becomes
            // ".../geo?parameters&address=...&key=...", in HashMap iteration order.
            if (!hasParams && url.contains("?")) {
                hasParams = true;
            }
            if (hasParams) {
                url += ("&" + encodeParam(entry));
            } else {
                url += ("?" + encodeParam(entry));
                hasParams = true;
            }
        }
        // The body is returned directly, so run blocks until the request completes.
        String content = HttpUtils.get(url);
        ApiResponse ar = parser.parse(content);
        // A null ApiResponse means an empty body or unparsable JSON.
        if (ar == null) {
            AppUtils.notifyCallback(callback, 10, "", null);
        } else {
            if (ar.isSuccess()) {
                AppUtils.notifyCallback(callback, 1, null, ar.data);
            } else {
                AppUtils.notifyCallback(callback, 0, ar.info, null);
            }
        }
    }

    private static String encodeParam(Map.Entry<String, String> p) {
        try {
            // Only the value is URL-encoded; the key is used as given.
            return p.getKey() + "=" + urlEncode(p.getValue());
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Nearby POI search: keywords are sent only when non-empty, location and radius only when a
     * center is given, and page and offset only when positive.
     */
    public static HttpRequestTask createPoiSearch(String keyword, LocationInfo point,
                                                  int radius, int page, int offset, Callback callback) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keywords", keyword);
        }
        if (point != null) {
            params.put("location", String.format("", point.longitude, point.latitude));
            params.put("radius", String.valueOf(radius));
        }
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        if (offset > 0) {
            params.put("offset", String.valueOf(offset));
        }
        params.put("types", "");
        return new HttpRequestTask(new PoiParser(),
                "https://restapi.amap.com/v3/place/around?parameters", params, callback);
    }

    /**
     * Same as createPoiSearch plus an optional city filter, sent to the same endpoint.
     */
    public static HttpRequestTask createPoiSearchInCity(String keyword, LocationInfo point,
                                                        String city, int radius, int page, int offset, Callback callback) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keywords", keyword);
        }
        if (!TextUtils.isEmpty(city)) {
            params.put("city", city);
        }
        if (point != null) {
            params.put("location", String.format("", point.longitude, point.latitude));
            params.put("radius", String.valueOf(radius));
        }
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        if (offset > 0) {
            params.put("offset", String.valueOf(offset));
        }
        params.put("types", "");
        return new HttpRequestTask(new PoiParser(),
                "https://restapi.amap.com/v3/place/around?parameters", params, callback);

    }

    public static HttpRequestTask createRegeocode(LocationInfo point, Callback callback) {
        Map<String, String> params = new HashMap<>();
        if (point != null) {
            params.put("location", String.format("", point.longitude, point.latitude));
        }
        // The requested point goes to the parser so that the result carries its coordinates.
        return new HttpRequestTask(new RegeocodeParser(point),
                "https://restapi.amap.com/v3/geocode/regeo?parameters", params,
                callback);
    }

    public static HttpRequestTask createGeocode(String address, Callback callback) {
        Map<String, String> params = new HashMap<>();
        // An empty address is simply omitted from the query.
        if (!TextUtils.isEmpty(address)) {
            params.put("address", address);
        }
        return new HttpRequestTask(new GeocodeParser(),
                "https://restapi.amap.com/v3/geocode/geo?parameters", params, callback);
    }

    /**
     * Encodes as UTF-8 and falls back to the raw string if encoding throws.
     */
    private static final String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Throwable e) {
            return url;
        }
    }
}
