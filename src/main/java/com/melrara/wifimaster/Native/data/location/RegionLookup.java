/*
 * Turns the JSON region lists served by LocationHelper into lists of name-id Pairs and searches
 * those lists. Provinces are parsed once and cached in regions. Cities and districts are parsed
 * into a fresh list on every call. Name lookups for a single id go straight through to
 * LocationHelper.
 */
package com.melrara.wifimaster.Native.data.location;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionLookup {

    private ArrayList<Pair<String, String>> regions = new ArrayList<>();
    private Context context;

    public RegionLookup(Context context) {
        this.context = context;
    }

    private void loadRegions() {
        regions.clear();
        try {
            JSONArray jsonArr = new JSONArray(LocationHelper.getInstance(context).getRegionJson());
            for (int i=0;i<jsonArr.length(); ++i) {
                JSONObject o = jsonArr.optJSONObject(i);
                // optString gives an empty string for a missing name or id, so such an entry is
                // still added.
                regions.add(new Pair(o.optString("name"), o.optString("id")));
            }
        } catch (JSONException e) {
            // A parse failure keeps the entries added before it; if none were added, the next
            // getProvinces call parses again.
            e.printStackTrace();
        }
    }

    public ArrayList<Pair<String, String>> getProvinces() {
        if (regions.size() == 0) {
            loadRegions();
        }
        return regions;
    }

    /**
     * Builds a new list each call; if the JSON fails to parse, the returned list is empty or
     * partial, never null.
     */
    public ArrayList<Pair<String, String>> getCities(String provinceId) {
        ArrayList<Pair<String, String>> cities = new ArrayList<>();
        try {
            JSONArray jsonArr = new JSONArray(LocationHelper.getInstance(context).getCityJson(provinceId));
            for (int i=0;i<jsonArr.length(); ++i) {
                JSONObject o = jsonArr.optJSONObject(i);
                cities.add(new Pair(o.optString("name"), o.optString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cities;
    }

    public ArrayList<Pair<String, String>> getDistricts(String cityId) {
        ArrayList<Pair<String, String>> districts = new ArrayList<>();
        try {
            JSONArray jsonArr = new JSONArray(LocationHelper.getInstance(context).getDistrictJson(cityId));
            for (int i=0;i<jsonArr.length(); ++i) {
                JSONObject o = jsonArr.optJSONObject(i);
                districts.add(new Pair(o.optString("name"), o.optString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return districts;
    }

    /**
     * Returns 0 both when the name is first and when it is absent, so a miss selects the first
     * entry.
     */
    public int indexOfName(String name, ArrayList<Pair<String, String>> regions) {
        for (int i=0; i<regions.size(); ++i) {
            Pair<String, String> item = regions.get(i);
            if (item.first.equals(name)) {
                return i;
            }
        }
        return 0;
    }
    /**
     * Same fallback as indexOfName, but compares ids.
     */
    public int indexOfId(String searchId, ArrayList<Pair<String, String>> regions) {
        for (int i=0;i<regions.size(); ++i) {
            Pair<String, String> item = regions.get(i);
            if (item.second.equals(searchId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns an empty string, not null, when no name matches exactly; unlike
     * RegionLoader.findEntry, it does no prefix matching.
     */
    public String idForName(String searchName, ArrayList<Pair<String, String>> regions) {
        for (int i=0;i<regions.size(); ++i) {
            Pair<String, String> item = regions.get(i);
            if (item.first.equals(searchName)) {
                return item.second;
            }
        }
        return "";
    }

    public String getProvinceName(String id) {
        return LocationHelper.getInstance(context).getProvinceName(id);
    }

    public String getCityName(String id) {
        return LocationHelper.getInstance(context).getCityName(id);
    }

    public String getAreaName(String id) {
        return LocationHelper.getInstance(context).getAreaName(id);
    }
}
