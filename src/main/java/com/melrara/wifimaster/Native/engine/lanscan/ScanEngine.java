/*
 * Scans in three stages on a worker thread: it probes every address of the subnet on a pool of 32
 * threads, makes one pass over the ARP table, then posts the end report. Hits from both stages go
 * through report. report keeps a shared found set so each address is reported once, and posts the
 * address to the main thread with its mac from the ARP table. A scan ends with one of two
 * callbacks: the scan thread posts done and stop posts cancelled. The end flag lets only the first
 * of these through.
 */
package com.melrara.wifimaster.Native.engine.lanscan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.melrara.wifimaster.Native.Struct.HostBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Finds the hosts online in the device's own subnet, from the address and mask of the Wi-Fi DHCP info
 * (a mask wider than /24, or none, scans the /24 around the device). Each address is probed with TCP
 * connects to a few common service ports, which also makes the kernel learn its hardware address; then
 * the ARP table adds the hosts that answered ARP but listen on none of those ports. Every host is
 * reported once; no name service is asked, so the hostname stays unknown (null).
 */
public class ScanEngine {
    /** http, https, http-alt, ssh, dns, netbios, smb, and the port phones of one brand keep open */
    private static final int[] PROBE_PORTS = {80, 443, 8080, 22, 53, 139, 445, 62078};
    /**
     * Connect timeout for each port, in milliseconds.
     */
    private static final int PROBE_TIMEOUT = 300;
    private static final int THREADS = 32;

    private final WifiManager mWifiManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Addresses already reported, shared by the probe threads and the scan thread.
     */
    private final Set<String> mFound = Collections.synchronizedSet(new HashSet<String>());
    private ExecutorService mPool;
    private ScanCallback mCallback;
    /**
     * Volatile because stop writes it on the caller's thread while the scan, probe and main
     * threads read it.
     */
    private volatile boolean mCancelled;
    /**
     * Set once, by end, under the object's lock.
     */
    private boolean mEnded;

    public ScanEngine(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns at once; the scan runs on its own thread, and each start makes a new probe pool.
     */
    public void start(ScanCallback callback) {
        mCallback = callback;
        mPool = Executors.newFixedThreadPool(THREADS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, "lanscan").start();
    }

    public void stop() {
        mCancelled = true;
        if (mPool != null) {
            // Interrupts the probes in progress and makes further execute calls throw, which the
            // scan thread takes as a stop.
            mPool.shutdownNow();
        }
        // end returns false once the scan thread has posted done, so the callback never hears
        // both. A stop before start has no callback and posts nothing.
        if (mCallback != null && end()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onScanCancelled();
                }
            });
        }
    }

    /**
     * The complete entries of the ARP table (the setting "wifimaster.arp" names the file, /proc/net/arp by
     * default) inside the subnet of the DHCP info, without the device itself: ip to mac.
     */
    public static Map<String, String> readArpTable(DhcpInfo dhcp) {
        Map<String, String> table = new LinkedHashMap<String, String>();
        // With no Wi-Fi address the subnet is unknown, so no entries are returned.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return table;
        }
        int ip = Integer.reverseBytes(dhcp.ipAddress);
        int mask = lanMask(dhcp);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(System.getProperty("wifimaster.arp", "/proc/net/arp")));
            String line = reader.readLine(); // the header
            while ((line = reader.readLine()) != null) {
                // The columns are IP, hardware type, flags, hardware address, mask and device; the
                // flags are hex, such as 0x2, which Integer.decode reads.
                String[] cols = line.trim().split("\\s+");
                // flag 0x2: the hardware address is resolved
                if (cols.length >= 4 && (Integer.decode(cols[2]) & 0x2) != 0 && !"00:00:00:00:00:00".equals(cols[3])
                        && (toInt(cols[0]) & mask) == (ip & mask) && toInt(cols[0]) != ip) {
                    // A later line for the same address replaces the mac but keeps the address's
                    // first place in the map's order.
                    table.put(cols[0], cols[3].toLowerCase());
                }
            }
        } catch (IOException | NumberFormatException e) {
            // not readable on this device: no entries
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // A malformed line ends the loop through the catch, and the entries read before it are
        // still returned.
        return table;
    }

    /**
     * Lets exactly one of the done and cancelled posts through, whichever thread calls first.
     */
    private synchronized boolean end() {
        if (mEnded) {
            return false;
        }
        mEnded = true;
        return true;
    }

    private void scan() {
        final DhcpInfo dhcp = mWifiManager.getDhcpInfo();
        if (dhcp != null && dhcp.ipAddress != 0) {
            // DhcpInfo holds addresses with the first byte lowest
            final int ip = Integer.reverseBytes(dhcp.ipAddress);
            int mask = lanMask(dhcp);
            // A /16 would mean 65,534 addresses, so any mask wider than /24 scans only the /24
            // around the device.
            if (Integer.bitCount(mask) < 24) {
                mask = 0xffffff00;
            }
            int network = ip & mask;
            int broadcast = network | ~mask;
            try {
                for (int host = network + 1; host < broadcast && !mCancelled; host++) {
                    if (host != ip) {
                        final String address = toAddress(host);
                        mPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                probe(address, dhcp);
                            }
                        });
                    }
                }
                // No more tasks are taken, and the wait ends when every probe has finished. 253
                // addresses with 8 ports at 300 ms each take about 2024 * 0.3 / 32, or 19 s, at
                // worst, well inside the 10 minutes.
                mPool.shutdown();
                mPool.awaitTermination(10, TimeUnit.MINUTES);
            } catch (RejectedExecutionException | InterruptedException e) {
                // An execute after stop's shutdownNow lands here, and stop has then already posted
                // the cancel.
                return; // stopped
            }
            // Hosts that answered ARP but had none of the ports open were never reported by probe;
            // addresses already found are skipped in report.
            for (String address : readArpTable(dhcp).keySet()) {
                int host = toInt(address);
                // readArpTable filters by the DHCP mask, which may be wider than the /24 scanned
                // here, so this keeps only the scanned range.
                if ((host & mask) == network && host != broadcast) {
                    report(address, dhcp);
                }
            }
        }
        // After a stop nothing is posted here, since stop posts the cancel.
        if (!mCancelled && end()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onScanDone();
                }
            });
        }
    }

    private void probe(String address, DhcpInfo dhcp) {
        // The first port that accepts a connection reports the host and ends the loop; a refused
        // connection counts as a miss, like a timeout.
        for (int port : PROBE_PORTS) {
            if (mCancelled) {
                return;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT);
                report(address, dhcp);
                return;
            } catch (IOException e) {
                // closed port, or no host there
            } finally {
                try {
                    // The socket is closed after every attempt, whether or not it connected.
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void report(String address, DhcpInfo dhcp) {
        // add returns false for an address already found, so a host seen by both a probe and the
        // ARP pass is reported once.
        if (mCancelled || !mFound.add(address)) {
            return;
        }
        final HostBean host = new HostBean();
        host.ip = address;
        // Reads the whole ARP table again for this one host; an address missing from it keeps
        // HostBean's default mac.
        String mac = readArpTable(dhcp).get(address);
        if (mac != null) {
            host.mac = mac;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, so a host posted just before stop is not
                // delivered after the cancel.
                if (!mCancelled) {
                    mCallback.onHostFound(host.ip, host.mac, host.hostname);
                }
            }
        });
    }

    /** the subnet mask, first byte highest; none given: the /24 */
    private static int lanMask(DhcpInfo dhcp) {
        return dhcp.netmask != 0 ? Integer.reverseBytes(dhcp.netmask) : 0xffffff00;
    }

    private static String toAddress(int host) {
        // formatIpAddress takes the DhcpInfo byte order, so the value is reversed back first.
        return Formatter.formatIpAddress(Integer.reverseBytes(host));
    }

    private static int toInt(String address) {
        String[] parts = address.split("\\.");
        int value = 0;
        for (String part : parts) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
