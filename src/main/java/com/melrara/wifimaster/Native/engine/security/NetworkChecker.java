package com.melrara.wifimaster.Native.engine.security;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Struct.ResultInfo;
import com.melrara.wifimaster.Native.engine.lanscan.ScanEngine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The security checks of the connected Wi-Fi network, each computed from the device's network state:
 * the DHCP info (address, mask, gateway, DNS), the ARP table, the connected network's security, a
 * download from the speed source and TCP connects to the LAN's hosts.
 */
public class NetworkChecker {
    /** services that should not be open on a LAN: ftp, telnet, msrpc, netbios, smb, rdp, adb, vnc */
    private static final int[] INSECURE_PORTS = {21, 23, 135, 139, 445, 3389, 5555, 5900};
    private static final int CONNECT_TIMEOUT = 300;
    /** the speed test reads at most this long, or this much */
    private static final long SPEED_MILLIS = 3000;
    private static final long SPEED_BYTES = 4 << 20;

    private final WifiManager mWifiManager;
    private volatile boolean mCancelled;

    public NetworkChecker(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void reset() {
        mCancelled = false;
    }

    public void cancel() {
        mCancelled = true;
    }

    /** a DNS server inside the LAN that is not the gateway is suspicious (another host handing itself out); message: those addresses */
    public ResultInfo checkDns() {
        DhcpInfo dhcp = getDhcpInfo();
        // DhcpInfo holds addresses with the first byte lowest; without a mask the LAN is the /24
        int mask = dhcp.netmask != 0 ? dhcp.netmask : 0x00ffffff;
        StringBuilder suspicious = new StringBuilder();
        for (int dns : new int[]{dhcp.dns1, dhcp.dns2}) {
            if (dns != 0 && dns != dhcp.gateway && (dns & mask) == (dhcp.ipAddress & mask)) {
                suspicious.append(suspicious.length() == 0 ? "" : ",").append(Formatter.formatIpAddress(dns));
            }
        }
        return new ResultInfo(suspicious.length() == 0, suspicious.toString());
    }

    /** ARP spoofing: another LAN address in the ARP table has the gateway's hardware address; message: that address */
    public ResultInfo checkGatewayArp() {
        DhcpInfo dhcp = getDhcpInfo();
        String gateway = Formatter.formatIpAddress(dhcp.gateway);
        Map<String, String> arp = ScanEngine.readArpTable(dhcp);
        String gatewayMac = arp.get(gateway);
        for (Map.Entry<String, String> entry : arp.entrySet()) {
            if (!entry.getKey().equals(gateway) && entry.getValue().equals(gatewayMac)) {
                return new ResultInfo(false, entry.getKey());
            }
        }
        return new ResultInfo(true, gatewayMac);
    }

    /** success: the connected network is encrypted; message: its capabilities when the scan results tell them */
    public ResultInfo checkSecurity() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getBSSID() == null) {
            return new ResultInfo(false, "");
        }
        if (Build.VERSION.SDK_INT >= 31 && info.getCurrentSecurityType() != WifiInfo.SECURITY_TYPE_UNKNOWN) {
            return new ResultInfo(info.getCurrentSecurityType() != WifiInfo.SECURITY_TYPE_OPEN, "");
        }
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                    String cap = result.capabilities;
                    boolean encrypted = cap.contains("WEP") || cap.contains("PSK") || cap.contains("EAP")
                            || cap.contains("SAE") || cap.contains("WAPI") || cap.contains("OWE");
                    return new ResultInfo(encrypted, cap);
                }
            }
        }
        return new ResultInfo(false, "");
    }

    /**
     * Downloads from the speed source (the setting "wifimaster.speed.url", the back end by default); any
     * HTTP answer shows the network works. message: the speed in kb/s.
     */
    public ResultInfo measureSpeed() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("wifimaster.speed.url", AppConstants.getWebHost())).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(false);
            long start = System.nanoTime();
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            long bytes = 0;
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while (!mCancelled && bytes < SPEED_BYTES && System.nanoTime() - start < SPEED_MILLIS * 1000000
                        && (n = in.read(buffer)) > 0) {
                    bytes += n;
                }
                in.close();
            }
            // at least a millisecond, so a tiny answer does not divide by zero
            double seconds = Math.max(System.nanoTime() - start, 1000000) / 1e9;
            return new ResultInfo(!mCancelled, String.valueOf(bytes / 1024.0 / seconds));
        } catch (IOException | IllegalArgumentException e) {
            return new ResultInfo(false, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** the insecure ports open on the gateway and the LAN's hosts in the ARP table; message: how many */
    public ResultInfo scanHosts() {
        DhcpInfo dhcp = getDhcpInfo();
        Set<String> hosts = new LinkedHashSet<String>();
        if (dhcp.gateway != 0) {
            hosts.add(Formatter.formatIpAddress(dhcp.gateway));
        }
        hosts.addAll(ScanEngine.readArpTable(dhcp).keySet());
        int open = 0;
        for (String host : hosts) {
            for (int port : INSECURE_PORTS) {
                if (mCancelled) {
                    return new ResultInfo(open == 0, String.valueOf(open));
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    open++;
                } catch (IOException e) {
                    // closed
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return new ResultInfo(open == 0, String.valueOf(open));
    }

    public int countArpEntries() {
        return ScanEngine.readArpTable(getDhcpInfo()).size();
    }

    private DhcpInfo getDhcpInfo() {
        DhcpInfo dhcp = mWifiManager.getDhcpInfo();
        return dhcp != null ? dhcp : new DhcpInfo();
    }
}
