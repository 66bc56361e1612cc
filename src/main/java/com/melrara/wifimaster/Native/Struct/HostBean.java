/*
 * Describes a host found on the network, with type codes, addresses, names, a risk level, and port
 * and service tables, and copies it across a Parcel. writeToParcel and readFromParcel must keep
 * the same field order, because a Parcel is read back by position.
 */
package com.melrara.wifimaster.Native.Struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class HostBean implements Parcelable {
    /**
     * These defaults hold only for the no-argument constructor; reading from a Parcel overwrites
     * every field.
     */
    public int deviceType = 1;
    public int connectionType = 1;

    public String ip = null;
    public String hostname = null;
    public String mac = "00:00:00:00:00:00";
    public String vendor = "Unknown";
    public String deviceName = "Unknown";
    public int flag = 0;
    public int riskLevel = 0;

    public HashMap<Integer, String> portNames = null;
    public HashMap<Integer, String> serviceNames = null;
    public ArrayList<Integer> openPorts = null;
    public ArrayList<Integer> closedPorts = null;

    public HostBean() {

    }

    public HostBean(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(deviceType);
        parcel.writeInt(connectionType);
        parcel.writeString(ip);
        parcel.writeString(hostname);
        parcel.writeString(mac);
        parcel.writeString(vendor);
        parcel.writeString(deviceName);
        parcel.writeInt(flag);
        parcel.writeInt(riskLevel);

        // writeMap and writeList accept null, so the four port and service collections may stay
        // null and come back null.
        parcel.writeMap(portNames);
        parcel.writeMap(serviceNames);
        parcel.writeList(openPorts);
        parcel.writeList(closedPorts);
    }

    private void readFromParcel(Parcel in) {
        deviceType = in.readInt();
        connectionType = in.readInt();
        ip = in.readString();
        hostname = in.readString();
        mac = in.readString();
        vendor = in.readString();
        deviceName = in.readString();
        flag = in.readInt();
        riskLevel = in.readInt();

        // The Integer and String entries are stored with built-in Parcel type codes, so no class
        // loader is needed to read them back.
        portNames = in.readHashMap(null);
        serviceNames = in.readHashMap(null);
        openPorts = in.readArrayList(Integer.class.getClassLoader());
        closedPorts = in.readArrayList(Integer.class.getClassLoader());
    }

    /**
     * CREATOR uses the raw Creator type, so createFromParcel and newArray return Object and
     * Object[] and delegate to the typed helpers.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        public HostBean fromParcel(Parcel source) {
            return new HostBean(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newHostBeanArray(size);
        }

        public HostBean[] newHostBeanArray(int size) {
            return new HostBean[size];
        }
    };
}
