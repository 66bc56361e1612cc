package com.elbebex.core.manager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.elbebex.core.model.WkAccessPoint;

/**
 * Wi-Fi helpers: the SSID without its quotes and the security class of a network.
 */
public class WkWifiUtils {

    public static String removeDoubleQuotes(String string) {
        if (string != null && string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    public static int getSecurity(ScanResult result) {
        return WkAccessPoint.getSecurity(result.capabilities);
    }

    public static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WkAccessPoint.SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return WkAccessPoint.SECURITY_EAP;
        }
        return config.wepKeys[0] != null ? WkAccessPoint.SECURITY_WEP : WkAccessPoint.SECURITY_NONE;
    }
}
