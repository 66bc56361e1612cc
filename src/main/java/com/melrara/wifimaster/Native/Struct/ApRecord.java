/*
 * Serializable plain record of an access point with ssid, bssid, ids, name, claim type and status.
 */
package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

public class ApRecord implements Serializable {
    public String ssid;
    public String name;
    public String apId;
    public String bssid;
    public int claimType;
    public int status;
}
