/*
 * Builds a three-level province, city and district tree from a comma-separated raw resource and
 * matches place names against it. Each entry is a Pair of name then id. The file is parsed lazily
 * on the first getProvinces call. getCities and getDistricts read maps that stay empty until then,
 * so findPath, which calls getProvinces first, triggers loading.
 */
package com.melrara.wifimaster.Native.data.location;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionLoader {
    private ArrayList<Pair<String, String>> provinces = new ArrayList<>();
    private Map<String, ArrayList<Pair<String, String>>> citiesByProvince = new HashMap<>();
    private Map<String, ArrayList<Pair<String, String>>> districtsByCity = new HashMap<>();
    private Context context;

    public RegionLoader(Context context) {
        this.context = context;
    }

    private void loadFromResource() {
        provinces.clear();
        InputStream in = null;
        BufferedReader reader = null;
        String currentProvince = null;
        String currentCity = null;
        try {
            in = context.getApplicationContext().getResources().openRawResource(R.raw.region_city_info);
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is id,name; a line with fewer than two fields or a non-numeric id
                // throws, and the catch below ends the load while keeping what was already added.
                String arr[] = line.split(",");
                String regionId = arr[0];
                String regionName = arr[1];
                int code = Integer.parseInt(regionId);
                // Level is read from trailing zeros. For example, 110000 is a province, 110100 is
                // a city under the last province seen, and 110101 is a district under the last
                // city seen, so parents must come before their children.
                if (code % 10000 == 0) {
                    provinces.add(new Pair<>(regionName, regionId));
                    currentProvince = regionId;
                    continue;
                }
                if (code % 100 == 0) {
                    currentCity = regionId;
                    addEntry(currentProvince, regionId, regionName, citiesByProvince);
                    continue;
                }
                if (code % 100 != 0) {
                    addEntry(currentCity, regionId, regionName, districtsByCity);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(reader);
        }
    }

    /**
     * Reloads on every call while provinces is still empty, for example when the resource yielded
     * no province line.
     */
    private void ensureLoaded() {
        if (provinces.size() == 0) {
            loadFromResource();
        }
    }

    private void addEntry(String parentId, String regionId, String regionName, Map<String, ArrayList<Pair<String, String>>> map) {
        ArrayList<Pair<String, String>> children = map.get(parentId);
        if (children == null) {
            children = new ArrayList<>();
            map.put(parentId, children);
        }
        children.add(new Pair<>(regionName, regionId));
    }

    public ArrayList<Pair<String, String>> getProvinces() {
        ensureLoaded();
        return provinces;
    }

    /**
     * Returns null for an unknown id, and also before getProvinces has loaded the data.
     */
    public ArrayList<Pair<String, String>> getCities(String provinceId) {
        try {
            return citiesByProvince.get(provinceId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Pair<String, String>> getDistricts(String cityId) {
        try {
            return districtsByCity.get(cityId);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public Pair<String, String> findEntry(List<Pair<String, String>> list, String txt) {
        // Empty or null text never matches.
        if (TextUtils.isEmpty(txt)) return null;
        if (list != null && !list.isEmpty()) {
            for (Pair<String, String> item : list) {
                // Matches exactly or when txt starts with the stored name, so a stored "Hubei"
                // matches "Hubei Province"; the first qualifying item in list order wins.
                if (TextUtils.equals(txt, item.first) || txt.startsWith(item.first)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Fills a length-3 array left to right and stops at the first level with no match, leaving
     * later slots null. For example, an unknown city name yields [province, null, null].
     */
    public Pair<String, String>[] findPath(String provinceName, String cityName, String districtName) {
        Pair<String, String> result[] = new Pair[3];
        if (TextUtils.isEmpty(provinceName)) return result;

        Pair<String, String> province = findEntry(getProvinces(), provinceName);
        if (province == null) return result;
        result[0] = province;

        Pair<String, String> city = findEntry(getCities(province.second), cityName);
        if (city == null) return result;
        result[1] = city;

        Pair<String, String> district = findEntry(getDistricts(city.second), districtName);
        if (district == null) return result;
        result[2] = district;

        return result;
    }
}
