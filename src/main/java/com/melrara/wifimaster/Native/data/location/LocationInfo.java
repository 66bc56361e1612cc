/*
 * Serializable value object for one location fix and its address parts, filled by LocationHelper
 * only when the Tencent result code is 0.
 */
package com.melrara.wifimaster.Native.data.location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    public double latitude;
    public double longitude;
    /**
     * Set to "T" by LocationHelper for Tencent fixes.
     */
    public String coordType;
    public double altitude;
    public float accuracy;

    public String nation;
    public String province;
    public String city;
    public String street;

    public String cityCode;
    public String district;
    public String town;
    public String village;

    public String streetNo;

    /**
     * Copies every field into a new instance; the String fields share the same references.
     */
    public LocationInfo copy() {
        LocationInfo info = new LocationInfo();
        info.latitude = this.latitude;
        info.longitude = this.longitude;
        info.altitude = this.altitude;
        info.coordType = this.coordType;
        info.accuracy = this.accuracy;

        info.nation = this.nation;
        info.province = this.province;
        info.city = this.city;
        info.cityCode = this.cityCode;
        info.district = this.district;
        info.town = this.town;
        info.village = this.village;
        info.street = this.street;
        info.streetNo = this.streetNo;

        return info;
    }
}
