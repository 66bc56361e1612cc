// Stand-in for the Tencent location SDK's location (com.tencent.map.geolocation): a position fix. The stand-in
// manager fills the coordinates; the address parts, which the SDK asks its own server for, stay null.
package com.tencent.map.geolocation;

public class TencentLocation {

    private final double latitude;
    private final double longitude;

    TencentLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Altitude is always 0 and accuracy always 30 here, where the SDK reports both for each fix.
     */
    public double getAltitude() {
        return 0;
    }

    public float getAccuracy() {
        return 30;
    }

    public String getNation() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getTown() {
        return null;
    }

    public String getVillage() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public String getStreetNo() {
        return null;
    }
}
