/*
 * Static helpers that read and build the system's Wi-Fi network records. SSIDs are compared with
 * their quotes removed, security is reduced to the classes a saved configuration can show, and
 * lookups walk the saved networks or the scan results for the first match. updateLocalWifiConfig
 * brings these together: it finds the saved network for an access point or builds a new
 * configuration, then puts the password into it in the format the platform expects.
 */
package com.elbebex.core.manager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bluefay.log.Logger;
import com.elbebex.core.model.WkAccessPoint;

import java.util.List;

/**
 * Wi-Fi helpers: the SSID without its quotes, the security class of a network, and the networks the
 * system keeps (saved, connected, scanned), read and written through the platform's WifiManager.
 */
public class WkWifiUtils {

    public static String removeDoubleQuotes(String string) {
        // Strips one pair of surrounding quotes, so a name stored as "home" with its quotes
        // becomes home; a single quote character or an unquoted name comes back unchanged.
        if (string != null && string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    public static int getSecurity(ScanResult result) {
        return WkAccessPoint.getSecurity(result.capabilities);
    }

    public static int getSecurity(WifiConfiguration config) {
        // Checked in the order PSK, then EAP, then WEP, so a configuration with several key
        // managements set counts as the first match.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WkAccessPoint.SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return WkAccessPoint.SECURITY_EAP;
        }
        // Neither PSK nor EAP: a first WEP key means WEP, and no key means an open network.
        return config.wepKeys[0] != null ? WkAccessPoint.SECURITY_WEP : WkAccessPoint.SECURITY_NONE;
    }

    /** a name the system reports for a real network: not empty, not its "unknown" placeholder */
    public static boolean isValidSSID(String ssid) {
        return ssid != null && ssid.length() > 0 && !WifiManager.UNKNOWN_SSID.equals(ssid) && !"0x".equals(ssid);
    }

    /** compares two SSIDs with their quotes removed */
    public static boolean isSameSSID(String ssid1, String ssid2) {
        String a = removeDoubleQuotes(ssid1);
        // A null first SSID never matches anything, not even another null, while two empty names
        // do match.
        return a != null && a.equals(removeDoubleQuotes(ssid2));
    }

    /** the access point is in the last scan, at its best no stronger than the lowest two of four signal levels */
    public static boolean isApNearByWeakSignal(Context context, WkAccessPoint ap) {
        List<ScanResult> results = getWifiManager(context).getScanResults();
        // An Integer, so that null can mean the access point wasn't in the scan at all, which
        // answers false rather than weak.
        Integer best = null;
        if (results != null) {
            for (ScanResult result : results) {
                if (isSameSSID(result.SSID, ap.mSSID) && getSecurity(result) == ap.mSecurity
                        && (best == null || result.level > best)) {
                    best = result.level;
                }
            }
        }
        // calculateSignalLevel maps the dBm reading to a level from 0 to 3 here; only levels 0 and
        // 1 count as weak, so an access point at level 2 or 3 answers false.
        return best != null && WifiManager.calculateSignalLevel(best, 4) <= 1;
    }

    /** the saved configuration of the network the device is connected to, or null */
    public static WifiConfiguration getCurrentConnected(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // A network id of -1 means no saved network is in use, for example while the device isn't
        // connected.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Matched by network id rather than by SSID, so two saved networks with the same
                // name can't be confused.
                if (config.networkId == info.getNetworkId()) {
                    return config;
                }
            }
        }
        return null;
    }

    public static void printWifiConfiguration(WifiConfiguration config) {
        Logger.debug("config:%s", String.valueOf(config));
    }

    /** the saved configuration with this SSID, or null */
    public static WifiConfiguration getLocalWifiConfig(Context context, String ssid) {
        List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // The first saved network with this name wins, whatever its security.
                if (isSameSSID(config.SSID, ssid)) {
                    return config;
                }
            }
        }
        return null;
    }

    /** the saved configuration with the access point's SSID and security class, or null */
    public static WifiConfiguration getLocalWifiConfig(Context context, WkAccessPoint ap) {
        List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // The access point's security is reduced first, so WPA2 or WAPI variants meet the
                // PSK or EAP class that getSecurity reads from a configuration.
                if (isSameSSID(config.SSID, ap.mSSID) && getSecurity(config) == securityClass(ap.mSecurity)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The saved configuration of the access point, or a new one (networkId -1) with its SSID and
     * security; a non-empty password is set as its key.
     */
    public static WifiConfiguration updateLocalWifiConfig(Context context, WkAccessPoint ap, String pwd) {
        // Looks for the saved network first, so an existing networkId and its settings are reused;
        // a new configuration is built only when none matches.
        WifiConfiguration config = getLocalWifiConfig(context, ap);
        int security = securityClass(ap.mSecurity);
        if (config == null) {
            config = new WifiConfiguration();
            // A networkId of -1 marks a configuration the system doesn't hold yet.
            config.networkId = -1;
            // The platform expects a plain-text SSID wrapped in double quotes.
            config.SSID = "\"" + ap.mSSID + "\"";
            if (security == WkAccessPoint.SECURITY_PSK) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else if (security == WkAccessPoint.SECURITY_EAP) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                if (security == WkAccessPoint.SECURITY_WEP) {
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                }
            }
        }
        // A null or empty password leaves any saved key in place, and EAP or open networks get no
        // key here.
        if (pwd != null && pwd.length() > 0) {
            if (security == WkAccessPoint.SECURITY_PSK) {
                // Exactly 64 hex characters are taken as a raw PSK and stored unquoted; anything
                // else is a passphrase, which the platform wants in quotes.
                config.preSharedKey = pwd.matches("[0-9A-Fa-f]{64}") ? pwd : "\"" + pwd + "\"";
            } else if (security == WkAccessPoint.SECURITY_WEP) {
                int length = pwd.length();
                // A key of 10, 26 or 58 characters that is all hex is stored raw (10 hex digits
                // are 40 bits); any other key is taken as text and quoted.
                boolean hex = (length == 10 || length == 26 || length == 58) && pwd.matches("[0-9A-Fa-f]*");
                config.wepKeys[0] = hex ? pwd : "\"" + pwd + "\"";
                // The key goes into slot 0, which is also made the slot used for sending.
                config.wepTxKeyIndex = 0;
            }
        }
        return config;
    }

    /** the class a saved configuration can tell: the WAPI and WPA variants are keyed like PSK or EAP */
    private static int securityClass(int security) {
        switch (security) {
            case WkAccessPoint.SECURITY_WPA_PSK:
            case WkAccessPoint.SECURITY_WPA2_PSK:
            case WkAccessPoint.SECURITY_WAPI_PSK:
                return WkAccessPoint.SECURITY_PSK;
            case WkAccessPoint.SECURITY_WAPI_CERT:
                return WkAccessPoint.SECURITY_EAP;
            default:
                // Any value not listed above, including the classes that are already plain, passes
                // through unchanged.
                return security;
        }
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
