/*
 * Holds per-access-point counts as lists of string and integer pairs, plus nested results of the
 * same type.
 */
package com.melrara.wifimaster.Native.Struct;

import android.util.Pair;

import java.util.ArrayList;

public class ApScanResult {
    public String apId;
    public String bssid;
    public ArrayList<Pair<String, Integer>> deviceCounts;
    public ArrayList<Pair<String, Integer>> connectCounts;
    public ArrayList<Pair<String, Integer>> commentCounts;
    public ArrayList<ApScanResult> apStats;

    /**
     * Every list starts empty rather than null, so callers can add to them without checks.
     */
    public ApScanResult() {
        // The default apId is the string "-1", not empty.
        apId = "-1";
        bssid = "";
        deviceCounts = new ArrayList<>();
        connectCounts = new ArrayList<>();
        commentCounts = new ArrayList<>();
        apStats = new ArrayList<>();
    }
}
