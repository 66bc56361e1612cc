/*
 * Turns a reverse-geocoding JSON reply into one TMapPoint, taking the formatted address and the
 * address components under "regeocode". Coordinates are not read from the reply; the point's
 * location is a copy of the LocationInfo passed to the constructor, or null. A missing regeocode
 * object yields a blank TMapPoint.
 */
package com.melrara.wifimaster.amap.parser;

import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationInfo;

import org.json.JSONObject;

public class RegeocodeParser extends ResponseParser {

    /**
     * 省份包含其中任一项时，城市直接取省份
     */
    private static final String[] provinceMarkers = {
            "", "", "", "",
    };
    /**
     * The requested coordinates; may be null.
     */
    private LocationInfo location;

    public RegeocodeParser(LocationInfo l) {
        location = l;
    }

    @Override
    public Object parseJson(JSONObject json) {
        return parseRegeocode(json);
    }

    public TMapPoint parseRegeocode(JSONObject json) {
        TMapPoint point = new TMapPoint();
        JSONObject regeocode = json.optJSONObject("regeocode");
        if (regeocode != null) {
            // 格式化地址
            point.province = regeocode.optString("formatted_address");
            // 地址组成
            JSONObject addr = regeocode.optJSONObject("addressComponent");
            point.location = location != null ? location.copy() : null;
            if (addr != null) {
                // 获取名称的字段是乡镇
                point.name = addr.optString("township");
                // 省份
                String prov = addr.optString("province");
                point.city = prov;
                boolean matched = false;
                // If the province contains any marker, district takes the province itself and the
                // reply's city field is ignored.
                for (String marker : provinceMarkers) {
                    if (prov.contains(marker)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    point.district = prov;
                } else {
                    // city字段不是字符串时置空
                    Object city = addr.opt("city");
                    // Any non-string city value gives an empty district.
                    if (city instanceof String) {
                        point.district = String.valueOf(city);
                    } else {
                        point.district = "";
                    }
                }
                // street takes the reply's district-level name.
                point.street = addr.optString("district");
            }
        }
        return point;
    }

}
