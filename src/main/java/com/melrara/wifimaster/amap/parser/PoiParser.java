/*
 * Converts a place-search JSON reply into a MapPointGroup, copying the total count and turning
 * each element of "pois" into a TMapPoint added in array order. Fields are spread across TMapPoint
 * differently from their names: address goes to province, province name to city, city name to
 * district, district to street and distance to category. The raw JSON object is kept in extraJson.
 */
package com.melrara.wifimaster.amap.parser;

import android.text.TextUtils;

import com.melrara.wifimaster.Native.Struct.MapPointGroup;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiParser extends ResponseParser {

    @Override
    public Object parseJson(JSONObject json) {
        return parsePois(json);
    }

    public MapPointGroup parsePois(JSONObject json) {
        MapPointGroup pois = new MapPointGroup();
        pois.count = json.optInt("count");

        JSONArray array = json.optJSONArray("pois");
        // A missing pois array leaves an empty group with only count set.
        if (array != null) {
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = array.optJSONObject(i);
                TMapPoint p = new TMapPoint();
                // 名称
                p.name = obj.optString("name");
                p.phone = obj.optString("");
                p.tel = obj.optString("");
                // 经纬度
                String loc = obj.optString("location");
                // Parses "longitude,latitude"; a value without a comma leaves location unset.
                if (!TextUtils.isEmpty(loc) && loc.contains(",")) {
                    String[] locs = loc.split(",");
                    LocationInfo l = new LocationInfo();
                    l.longitude = AppUtils.parseDoubleSafe(locs[0]);
                    l.latitude = AppUtils.parseDoubleSafe(locs[1]);
                    l.coordType = "";
                    p.location = l;
                }
                // 省份
                p.city = obj.optString("pname");
                // 城市
                p.district = obj.optString("cityname");
                // 区县
                p.street = obj.optString("adname");
                // 地址
                Object addr = obj.opt("address");
                // province is set only when address is a JSON string; any other type leaves it
                // unset.
                if (addr instanceof String) {
                    p.province = String.valueOf(addr);
                }
                // 距离
                p.category = obj.optString("distance");
                // 原始数据
                p.extraJson = obj;

                pois.addPoint(p);
            }
        }
        return pois;
    }
}
