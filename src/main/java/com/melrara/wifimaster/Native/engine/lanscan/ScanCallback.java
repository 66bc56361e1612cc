/*
 * The three events of one scan; a scan ends with either onScanDone or onScanCancelled, never both.
 */
package com.melrara.wifimaster.Native.engine.lanscan;

/**
 * Hears a LAN scan of ScanEngine; every call comes on the main thread.
 */
public interface ScanCallback {
    /** one host of the subnet found online; mac is "00:00:00:00:00:00" when the ARP table does not hold it */
    void onHostFound(String ip, String mac, String hostname);

    /**
     * The whole subnet was probed and the ARP table was read, with no stop before that.
     */
    void onScanDone();

    void onScanCancelled();
}
