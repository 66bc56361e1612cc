/*
 * Serializable plain record with ssid, name, MAC, bssid, shop id and wifi type fields.
 */
package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

public class GroupRecord implements Serializable {
    public String ssid;
    public String name;
    public String mac;
    public String bssid;
    public int shopId;
    public int wifiType;
}
