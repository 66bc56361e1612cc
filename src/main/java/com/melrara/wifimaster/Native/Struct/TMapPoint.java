/*
 * Describes a map point with a name, address parts, a location, contact numbers and tagging
 * fields, and copies it across a Parcel. The Parcel constructor must read the fields in the order
 * writeToParcel writes them. extraJson is not part of the parcel, so a copy read back has it null.
 */
package com.melrara.wifimaster.Native.Struct;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.tencent.mapsdk.raster.model.LatLng;

import org.json.JSONObject;

public class TMapPoint implements Parcelable {
    public String name;
    public String province;
    public String city;
    public String district;
    public String street;
    public LocationInfo location;
    public String phone;
    public String tel;
    public String category;
    public String uid;
    public String tag;
    public String remark;
    public JSONObject extraJson;

    public TMapPoint() {

    }

    protected TMapPoint(Parcel in) {
        name = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        street = in.readString();
        // location travels as a Serializable object, so LocationInfo must implement Serializable,
        // and reading it back yields a new instance.
        location = (LocationInfo) in.readSerializable();
        phone = in.readString();
        tel = in.readString();
        category = in.readString();
        uid = in.readString();
        tag = in.readString();
        remark = in.readString();
    }

    /**
     * location must be set; a null location throws a NullPointerException here.
     */
    public LatLng toLatLng() {
        return new LatLng(location.latitude, location.longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(street);
        dest.writeSerializable(location);
        dest.writeString(phone);
        dest.writeString(tel);
        dest.writeString(category);
        dest.writeString(uid);
        dest.writeString(tag);
        dest.writeString(remark);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel and newArray delegate to typed helpers that build a point from the Parcel
     * or an array of the requested size.
     */
    public static final Creator<TMapPoint> CREATOR = new Creator<TMapPoint>() {
        @Override
        public TMapPoint createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        public TMapPoint fromParcel(Parcel in) {
            return new TMapPoint(in);
        }

        @Override
        public TMapPoint[] newArray(int size) {
            return newTMapPointArray(size);
        }

        public TMapPoint[] newTMapPointArray(int size) {
            return new TMapPoint[size];
        }
    };
}
