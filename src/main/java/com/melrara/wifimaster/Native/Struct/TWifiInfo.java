/*
 * Carries one hotspot's details, and being Serializable it can be passed whole in a Bundle or
 * Intent. The copy constructor lets a screen change a copy without touching the original.
 * getCategoryName turns the storeType code into its display name.
 */
package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

/**
 * 无线热点信息
 */
public class TWifiInfo implements Serializable {
    public String apId;
    public String ssid;
    public String bssid;
    public String mac;
    public String nickName;
    public String logo;
    public String homepage;
    public String imgUrl;
    public String address;
    public String description;
    public String socialInfo;
    public String provinceCode;
    public String cityCode;
    public String areaCode;
    public String capabilities;
    public int socialType;
    public int storeType;
    public int apType;
    public int security;
    public int holdStatus;
    public double latitude;
    public double longitude;
    // the share pages: signal, share state (ApOwnerRecord.ownerStatus), reference and extra of the scanned network
    public int rssi;
    public int shareState;
    public String apRef;
    public String apExtra;

    /** the category names, by storeType (1 to 11) */
    private static final String[] CATEGORY_NAMES = {"餐饮美食", "休闲娱乐", "生活服务", "宾馆酒店", "社区住宅", "商务办公",
            "购物市场", "医疗健康", "旅游景点", "文化教育", "交通枢纽"};

    public TWifiInfo() {
    }

    /** a copy of the other hotspot's fields */
    public TWifiInfo(TWifiInfo other) {
        // Every field is a String or a primitive, so this field-by-field copy shares nothing that
        // can change.
        apId = other.apId;
        ssid = other.ssid;
        bssid = other.bssid;
        mac = other.mac;
        nickName = other.nickName;
        logo = other.logo;
        homepage = other.homepage;
        imgUrl = other.imgUrl;
        address = other.address;
        description = other.description;
        socialInfo = other.socialInfo;
        provinceCode = other.provinceCode;
        cityCode = other.cityCode;
        areaCode = other.areaCode;
        capabilities = other.capabilities;
        socialType = other.socialType;
        storeType = other.storeType;
        apType = other.apType;
        security = other.security;
        holdStatus = other.holdStatus;
        latitude = other.latitude;
        longitude = other.longitude;
        rssi = other.rssi;
        shareState = other.shareState;
        apRef = other.apRef;
        apExtra = other.apExtra;
    }

    /** the name of the hotspot's category (storeType), "" when it has none */
    public String getCategoryName() {
        // Example: storeType 3 gives CATEGORY_NAMES[2], while 0 or 12 gives "".
        return storeType >= 1 && storeType <= CATEGORY_NAMES.length ? CATEGORY_NAMES[storeType - 1] : "";
    }
}
