/*
 * Holds one Wi-Fi network's SSID, BSSID, security class and signal level, built from a scan
 * result, a saved configuration, JSON, a Parcel, a plain SSID/BSSID pair or a copy of another
 * instance. The String setters turn null into "", and the equals and hashCode methods key on SSID
 * and BSSID only. The JSON and Parcel forms round-trip through toJSONObject with the JSON
 * constructor and through writeToParcel with the Parcel constructor. update merges later scan
 * results for the same network into an existing instance.
 */
package com.elbebex.core.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.bluefay.log.Logger;
import com.elbebex.core.manager.WkWifiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WkAccessPoint implements Parcelable {

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
    public static final int SECURITY_WPA_PSK = 21;
    public static final int SECURITY_WPA2_PSK = 22;
    public static final int SECURITY_WAPI_PSK = 31;
    public static final int SECURITY_WAPI_CERT = 32;

    public String mSSID;
    public String mBSSID;
    public int mSecurity;
    public int mRSSI;

    public WkAccessPoint() {
        mSSID = "";
        mBSSID = "";
        mSecurity = SECURITY_NONE;
        mRSSI = 0;
    }

    public WkAccessPoint(WkAccessPoint ap) {
        setSsid(ap.mSSID);
        setBssid(ap.mBSSID);
        mSecurity = ap.mSecurity;
        mRSSI = ap.mRSSI;
    }

    public WkAccessPoint(ScanResult res) {
        setSsid(res.SSID);
        setBssid(res.BSSID);
        setRssi(res.level);
        setSecurity(res.capabilities);
    }

    /**
     * The configuration's SSID has its surrounding double quotes removed by WkWifiUtils so it can
     * compare with the unquoted SSIDs of scan results; mRSSI stays 0.
     */
    public WkAccessPoint(WifiConfiguration conf) {
        setSsid(WkWifiUtils.removeDoubleQuotes(conf.SSID));
        setBssid(conf.BSSID);
        mSecurity = WkWifiUtils.getSecurity(conf);
    }

    public WkAccessPoint(String ssid, String bssid) {
        setSsid(ssid);
        setBssid(bssid);
    }

    /**
     * Missing keys give "" for the strings and 0 for the ints; optInt also accepts the numeric
     * strings that toJSONObject writes.
     */
    public WkAccessPoint(JSONObject json) {
        mSSID = json.optString("ssid");
        mBSSID = json.optString("bssid");
        mSecurity = json.optInt("securityLevel");
        mRSSI = json.optInt("rssi");
    }

    /**
     * Merges a scan result only when both SSID and security class match: it adopts the result's
     * BSSID and keeps the stronger of the two signal levels. Example: mRSSI -70 and res.level -60
     * makes compareSignalLevel positive, so mRSSI becomes -60. Returns true when merged, false
     * when left unchanged.
     */
    public boolean update(ScanResult res) {
        if (mSSID.equals(res.SSID) && mSecurity == WkWifiUtils.getSecurity(res)) {
            mBSSID = res.BSSID;
            if (WifiManager.compareSignalLevel(res.level, mRSSI) > 0) {
                mRSSI = res.level;
            }
            return true;
        }

        return false;
    }

    public void setSsid(String ssid) {
        mSSID = (ssid != null) ? ssid : "";
    }

    public void setBssid(String bssid) {
        mBSSID = (bssid != null) ? bssid : "";
    }

    public void setSecurity(int security) {
        mSecurity = security;
    }

    public void setSecurity(String capabilities) {
        mSecurity = getSecurity(capabilities);
    }

    public void setRssi(int rssi) {
        mRSSI = rssi;
    }

    public String getSSID() {
        return mSSID;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public int getSecurity() {
        return mSecurity;
    }

    public int getRssi() {
        return mRSSI;
    }

    @Override
    public boolean equals(Object o) {
        // Two access points are equal when both SSID and BSSID match; security and RSSI are
        // ignored.
        if (o instanceof WkAccessPoint) {
            WkAccessPoint other = (WkAccessPoint) o;
            return (other.mSSID.equals(mSSID) && other.mBSSID.equals(mBSSID));
        }

        // Any object that is not a WkAccessPoint falls back to Object identity, which is false
        // here.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public int hashCode() {
        // Sums the same two fields that equals compares, so equal instances hash alike.
        return mSSID.hashCode() + mBSSID.hashCode();
    }

    public String toJSON() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ssid", mSSID);
            obj.put("bssid", mBSSID);
            // Security and RSSI are stored as strings, e.g. "2" and "-60", not as JSON numbers.
            obj.put("securityLevel", String.valueOf(mSecurity));
            obj.put("rssi", String.valueOf(mRSSI));
        } catch (JSONException e) {
            Logger.error(e);
            // On a JSON error the partly filled object is dropped and an empty one returned.
            obj = new JSONObject();
        }

        return obj;
    }

    /**
     * Order matters because the tests are substring checks: "WAPI-PSK" also contains "PSK", so the
     * WAPI tests must run before the PSK test. Example: "[WPA2-PSK-CCMP][ESS]" matches none of the
     * first three tests and returns SECURITY_PSK (2); "[ESS]" returns SECURITY_NONE.
     */
    public static int getSecurity(String cap) {
        if (cap.contains("WAPI-PSK")) {
            return SECURITY_WAPI_PSK;
        } else if (cap.contains("WAPI-CERT")) {
            return SECURITY_WAPI_CERT;
        } else if (cap.contains("WEP")) {
            return SECURITY_WEP;
        } else if (cap.contains("PSK")) {
            return SECURITY_PSK;
        } else if (cap.contains("EAP")) {
            return SECURITY_EAP;
        } else {
            return SECURITY_NONE;
        }
    }

    public static final Parcelable.Creator<WkAccessPoint> CREATOR
            = new Parcelable.Creator<WkAccessPoint>() {

        @Override
        public WkAccessPoint createFromParcel(Parcel in) {
            return new WkAccessPoint(in);
        }

        @Override
        public WkAccessPoint[] newArray(int size) {
            return new WkAccessPoint[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public WkAccessPoint(Parcel in) {
        mSSID = in.readString();
        mBSSID = in.readString();
        mSecurity = in.readInt();
        mRSSI = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSSID);
        dest.writeString(mBSSID);
        dest.writeInt(mSecurity);
        dest.writeInt(mRSSI);
    }

}
