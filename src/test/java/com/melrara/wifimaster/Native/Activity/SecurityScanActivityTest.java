/*
 * Checks the Wi-Fi security screen against a small network built on loopback. DhcpInfo places the
 * device and its gateway, plain server sockets stand in for the hosts online, a temporary file
 * given through a system property serves as the ARP table, and an optional HTTP server answers the
 * speed test. Each test builds the screen through start() with a TWifiInfo extra, and its waitFor
 * advances the looper clock while the app's background scans finish. close() releases the sockets
 * and clears the properties, so the next test binds the same ports again.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The security screen on a Wi-Fi network set up on loopback: the device 127.0.0.5 in 127.0.0.0/29, the
 * gateway 127.0.0.1, hosts listening on 127.0.0.2-4.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityScanActivityTest {
    /**
     * The same BSSID goes into the scan result and into the connection info, which lets the screen
     * match the connected network with its scan entry.
     */
    private static final String BSSID = "02:00:00:00:00:01";
    private final List<ServerSocket> hosts = new ArrayList<ServerSocket>();
    private WifiManager wifi;
    /**
     * The file is created empty, so no two ARP rows share an address unless a test writes its own
     * table.
     */
    private File arp;

    @Before
    public void network() throws Exception {
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address("127.0.0.5");
        dhcp.netmask = address("255.255.255.248");
        dhcp.gateway = address("127.0.0.1");
        dhcp.dns1 = address("127.0.0.3"); // a LAN host that is not the gateway
        shadowOf(wifi).setDhcpInfo(dhcp);
        for (int i = 2; i <= 4; i++) {
            listen("127.0.0." + i, 8080);
        }
        arp = File.createTempFile("arp", "");
        System.setProperty("wifimaster.arp", arp.getPath());
    }

    @After
    public void close() throws IOException {
        for (ServerSocket socket : hosts) {
            socket.close();
        }
        arp.delete();
        System.clearProperty("wifimaster.arp");
        // The speed URL is set only in the recheck test, and clearing it keeps the other tests off
        // a stopped server.
        System.clearProperty("wifimaster.speed.url");
    }

    @Test
    public void countsTheHostsOnline() throws Exception {
        final SecurityScanActivity activity = start();
        final TextView count = activity.findViewById(R.id.txt_security_online);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count.getCurrentTextColor() == Color.WHITE; // the scan is done
            }
        });
        assertEquals("当前在线人数3人", count.getText().toString());
    }

    @Test
    public void aScanStartedAgainOnReturnCountsTheHostsOnce() throws Exception {
        ActivityController<SecurityScanActivity> controller = Robolectric.buildActivity(SecurityScanActivity.class, intent())
                .create().start().resume();
        // the user opens the FAQ page and comes back before the screen has shown the first scan's hosts
        controller.pause().resume();
        final TextView count = controller.get().findViewById(R.id.txt_security_online);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().toString().startsWith("当前在线人数");
            }
        });
        // After the count first appears, the looper keeps running for about one more second, so a
        // second scan that added its hosts again would show up before the assert.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("当前在线人数3人", count.getText().toString());
    }

    @Test
    public void recheckRunsTheFiveChecks() throws Exception {
        // the gateway's hardware address is claimed by 127.0.0.4 too, which has adb open
        FileWriter writer = new FileWriter(arp);
        writer.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x2         02:00:00:00:00:aa     *        wlan0\n"
                + "127.0.0.4        0x1         0x2         02:00:00:00:00:aa     *        wlan0\n");
        writer.close();
        listen("127.0.0.4", 5555);
        HttpServer speed = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        speed.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = new byte[256 * 1024];
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        speed.start();
        System.setProperty("wifimaster.speed.url", "http://127.0.0.2:" + speed.getAddress().getPort() + "/");
        ScanResult wpa2 = new ScanResult();
        wpa2.BSSID = BSSID;
        wpa2.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(wpa2));
        WifiInfo info = new WifiInfo.Builder().setBssid(BSSID).build();
        shadowOf(wifi).setConnectionInfo(info);
        try {
            SecurityScanActivity activity = start();
            recheck(activity);
            assertEquals("发现可疑DNS地址:127.0.0.3", text(activity, R.id.txt_securityscan_dnsresult));
            assertEquals("发现ARP攻击", text(activity, R.id.txt_securityscan_arpresult));
            assertEquals("已加密", text(activity, R.id.txt_securityscan_encryptresult));
            // The rate varies from run to run, so only the format is checked: a number with two
            // decimals followed by kb/s.
            assertTrue(text(activity, R.id.txt_securityscan_overlayresult).matches("网速很快:\\d+\\.\\d\\dkb/s"));
            assertEquals("发现1非安全端口", text(activity, R.id.txt_securityscan_gatewayresult));

            // Only the connection's security type changes to open, and the second recheck turns
            // the encryption result to "未加密".
            shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid(BSSID)
                    .setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN).build());
            recheck(activity);
            assertEquals("未加密", text(activity, R.id.txt_securityscan_encryptresult));
        } finally {
            // The server is stopped with no delay even when an assert fails, so its socket does
            // not outlive the test.
            speed.stop(0);
        }
    }

    @Test
    public void faqOpensTheWebPage() throws Exception {
        start().findViewById(R.id.btn_security_risk).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("常见问题", web.getStringExtra(AppConstants.EXTRA_WEB_TITLE));
        assertEquals(AppConstants.getWebHost() + "/dist/view/h5_faq.html", web.getStringExtra(AppConstants.EXTRA_WEB_URL));
    }

    private SecurityScanActivity start() {
        return Robolectric.buildActivity(SecurityScanActivity.class, intent()).setup().get();
    }

    private static Intent intent() {
        TWifiInfo wifiInfo = new TWifiInfo();
        wifiInfo.ssid = "loopback";
        return new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class)
                .putExtra(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
    }

    /**
     * While the check runs, the button shows the in-progress text and is disabled. The wait ends
     * when it is enabled again, and then it must show the recheck label.
     */
    private void recheck(SecurityScanActivity activity) throws Exception {
        final Button button = activity.findViewById(R.id.btn_security_rescan);
        button.performClick();
        assertEquals("正在进行安全检测", button.getText().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
        assertEquals("重新检测", button.getText().toString());
    }

    private static String text(SecurityScanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** runs the main looper and lets the app's own timer see time pass until the condition holds */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds of 50 ms give about 30 seconds. idleFor also moves the looper's fake
        // clock, so the delayed messages the screen posts to itself come due.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private void listen(String host, int port) throws IOException {
        // A bound server socket completes connections through its backlog even though accept is
        // never called, which is enough for the host to count as online.
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(host, port));
        hosts.add(socket);
    }

    /** an address as DhcpInfo holds it: first byte lowest */
    private static int address(String dotted) throws IOException {
        byte[] b = InetAddress.getByName(dotted).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
