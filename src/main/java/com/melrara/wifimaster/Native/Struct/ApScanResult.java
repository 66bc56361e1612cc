package com.melrara.wifimaster.Native.Struct;

import android.util.Pair;

import java.util.ArrayList;

/**
 * The constructor sets every list, so none is null after construction.
 */
public class ApScanResult {
    public String ssid;
    public String bssid;
    public ArrayList<Pair<String, Integer>> encryptedPairs;
    public ArrayList<Pair<String, Integer>> openPairs;
    public ArrayList<Pair<String, Integer>> hiddenPairs;
    public ArrayList<ApScanResult> children;

    public ApScanResult() {
        // The default ssid is the string "-1", not empty.
        ssid = "-1";
        bssid = "";
        encryptedPairs = new ArrayList<>();
        openPairs = new ArrayList<>();
        hiddenPairs = new ArrayList<>();
        children = new ArrayList<>();
    }
}
