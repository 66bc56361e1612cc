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
    // the share pages: signal, share state (ApRecord2.ownerStatus), reference and extra of the scanned network
    public int rssi;
    public int shareState;
    public String apRef;
    public String apExtra;
}
