/*
 * Keeps one helper per process that forwards region lookups to RegionDbHelper and runs at most one
 * Tencent location request at a time. requestLocation stores the caller's callback in the shared
 * ResultListener, sets locating and registers for updates. The first onLocationChanged builds a
 * LocationInfo, reports it, unregisters and clears the flag. A call made while a request is
 * pending gets code -1 and null info at once, and the pending callback is kept.
 */
package com.melrara.wifimaster.Native.data.location;

import android.content.Context;

import com.melrara.wifimaster.Native.data.api.RegionDbHelper;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class LocationHelper {

    private static LocationHelper instance;
    private Context context;
    private TencentLocationManager locationManager;
    private ResultListener listener = new ResultListener();
    /**
     * True from requestLocation until the first result arrives; it stops a second request from
     * replacing the callback held by the single shared listener.
     */
    private boolean locating = false;


    private LocationHelper(Context context) {
        this.context = context;
        locationManager = TencentLocationManager.getInstance(context.getApplicationContext());
    }

    /**
     * Lazy, unsynchronized singleton: the context from the first call is the one kept, and later
     * arguments are ignored.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }


    public String getRegionJson() {
        return RegionDbHelper.getInstance(context).getProvincesJson();
    }

    public String getCityJson(String parentId) {
        return RegionDbHelper.getInstance(context).getCitiesJson(parentId);
    }

    public String getDistrictJson(String parentId) {
        return RegionDbHelper.getInstance(context).getAreasJson(parentId);
    }

    public String getProvinceName(String id) {
        return RegionDbHelper.getInstance(context).getProvinceName(id);
    }

    public String getCityName(String id) {
        return RegionDbHelper.getInstance(context).getCityName(id);
    }

    public String getAreaName(String id) {
        return RegionDbHelper.getInstance(context).getAreaName(id);
    }


    public void requestLocation(LocationCallback callback) {
        if (locating) {
            callback.finishLocation(-1, null);
            return;
        }
        listener.setCallback(callback);
        locating = true;
        TencentLocationRequest request = TencentLocationRequest
                        .create()
                        .setRequestLevel(3);
        locationManager.requestLocationUpdates(request, listener);
    }

    private class ResultListener implements TencentLocationListener {

        private LocationCallback callback = null;

        public void setCallback(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(TencentLocation location, int code, String reason) {
            LocationInfo info = new LocationInfo();
            // Only code 0 fills the fields; on any other code the callback still receives a
            // non-null LocationInfo with default zeros and nulls.
            if (code == 0) {
                info.latitude = location.getLatitude();
                info.longitude = location.getLongitude();
                info.coordType = "T";
                info.altitude = location.getAltitude();
                info.accuracy = location.getAccuracy();
                info.nation = location.getNation();
                info.province = location.getProvince();
                info.city = location.getCity();
                info.cityCode = location.getCityCode();
                info.district = location.getDistrict();
                info.town = location.getTown();
                info.village = location.getVillage();
                info.street = location.getStreet();
                info.streetNo = location.getStreetNo();
            }
            // The callback runs before locating is reset, so a new requestLocation made from
            // inside finishLocation gets -1.
            if (callback != null) {
                callback.finishLocation(code, info);
            }

            // Unregistering after the first result makes each request one-shot.
            locationManager.removeUpdates(listener);
            locating = false;
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {

        }
    }

}
