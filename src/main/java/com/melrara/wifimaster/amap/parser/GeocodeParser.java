/*
 * Turns a geocoding JSON reply into a single TMapPoint built from the first entry of its
 * "geocodes" array; parseJson is the hook that ResponseParser.parse calls once the reply's
 * infocode reports success. An empty or missing array yields a blank TMapPoint rather than null.
 */
package com.melrara.wifimaster.amap.parser;

import android.text.TextUtils;

import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeParser extends ResponseParser {

    @Override
    public Object parseJson(JSONObject json) {
        return parseGeocode(json);
    }

    public TMapPoint parseGeocode(JSONObject json) {
        TMapPoint point = new TMapPoint();
        JSONArray array = json.optJSONArray("geocodes");
        if (array != null && array.length() > 0) {
            JSONObject geocode = array.optJSONObject(0);
            // 地址作为formatted_address字段
            point.province = geocode.optString("formatted_address");
            // 获取名称的字段是乡镇
            Object obj = geocode.opt("township");
            // Only a string township becomes the name; any other JSON type leaves name unset.
            if (obj instanceof String) {
                point.name = String.valueOf(obj);
            }
            // 省份，城市为空时以省份代替
            String prov = geocode.optString("province");
            point.city = prov;
            String city = geocode.optString("city");
            point.district = TextUtils.isEmpty(city) ? prov : city;
            // 区县
            point.street = geocode.optString("district");
            // 位置坐标
            String loc = geocode.optString("location");
            // location is "longitude,latitude"; e.g. "116.48,39.99" gives longitude 116.48 and
            // latitude 39.99, and a value without a comma leaves location unset.
            if (!TextUtils.isEmpty(loc) && loc.contains(",")) {
                String[] locs = loc.split(",");
                LocationInfo l = new LocationInfo();
                l.longitude = AppUtils.parseDoubleSafe(locs[0]);
                l.latitude = AppUtils.parseDoubleSafe(locs[1]);
                l.coordType = "";
                point.location = l;
            }
        }
        return point;
    }
}
