package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elbebex.core.WkApplication;
import com.elbebex.core.download.DownloadManager;
import com.elbebex.dm.cache.FileCache;
import com.elbebex.dm.cache.ImageLoader;
import com.elbebex.dm.model.CompItem;
import com.elbebex.dm.model.TaskItem;
import com.elbebex.dm.ui.DownloadList;
import com.elbebex.dm.utils.FileManager;
import com.elbebex.scan.utils.ScanResultManager;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Hybrid.ui.activity.HybridActivity;
import com.melrara.wifimaster.Hybrid.browser.js.WifiMasterJavascriptInterface;
import com.melrara.wifimaster.Hybrid.browser.js.WkBrowserJsInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The web page screen, a QR code's URL opened in it, and its downloads in the download list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class WebScreensTest {

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "file body".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static WebActivity open(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), WebActivity.class.getName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void pageFromTheCallersExtrasWithBackHookErrorPageAndCloseBridge() {
        WebActivity activity = open(new Intent().putExtra(AppConstants.EXTRA_WEB_URL, "http://127.0.0.1/faq.html")
                .putExtra(AppConstants.EXTRA_WEB_TITLE, "常见问题"));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/faq.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("常见问题", ((TextView) activity.findViewById(R.id.txt_toolbar_title)).getText().toString());

        // the page hands over its back-key function: the back key calls it instead of leaving
        ((WifiMasterJavascriptInterface) shadowOf(webView).getJavascriptInterface("WiFiMaster"))
                .onPageLoadComplete("{\"backKey\":\"onBack\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:onBack()", shadowOf(webView).getLastLoadedUrl());

        View error = activity.findViewById(R.id.loadingErrorLayout);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "x", "http://127.0.0.1/faq.html");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("找不到服务器", ((TextView) activity.findViewById(R.id.errorMessage)).getText().toString());
        activity.findViewById(R.id.errorReload).performClick();
        assertEquals(View.GONE, error.getVisibility());

        ((WkBrowserJsInterface) shadowOf(webView).getJavascriptInterface("WiFikey")).closeBrowser();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void h5ContainerLoadsWithItsTokenFollowsIntentLinksAndLeavesOnTheSecondBack() {
        Intent intent = new Intent().putExtra("INTENT_KEY_URL", "127.0.0.1/h5/index.html")
                .putExtra("INTENT_KEY_PAGE_TYPE", "PAGE_TYPE_MAIN");
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/h5/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("cp-token"));

        // an intent: link opens the screen it names (here the browser screen); one nothing takes stays unhandled
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent:#Intent;action=wifi.intent.action.WIFI_MASTER_BROWSER;S.web_url=http://127.0.0.1/x;end"));
        assertEquals(WebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shadowOf(activity).getNextStartedActivity(), 0).activityInfo.name);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent:#Intent;action=no.such.ACTION;end"));

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(AppConstants.ACTION_APP_EXIT,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void h5ContainerFollowsLinksOnTheAppsOwnSiteOnlyAndAnIntentLinkWithoutItsSelector() {
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class,
                new Intent().putExtra("INTENT_KEY_URL", "http://127.0.0.1/h5/index.html")).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/h5/next.html");
        assertEquals("http://127.0.0.1/h5/next.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertEquals("http://127.0.0.1/h5/next.html", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent:#Intent;action=wifi.intent.action.WIFI_MASTER_BROWSER;S.web_url=http://127.0.0.1/x;SEL;action=wifi.intent.action.WIFI_MASTER_BROWSER;end");
        assertNull(shadowOf(activity).getNextStartedActivity().getSelector());
    }

    @Test
    public void aScannedUrlOpensInTheBrowserScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Activity scan = Robolectric.buildActivity(Activity.class).setup().get();
        ScanResultManager.doResultMatch(scan, "http://127.0.0.1/coupon");
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        WebView webView = open(intent).findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/coupon", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageDownloadsShowInTheDownloadListWhichDeletesInEditMode() throws Exception {
        WebActivity activity = open(new Intent().putExtra(AppConstants.EXTRA_WEB_URL, url("/")));
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getDownloadListener().onDownloadStart(url("/doc.pdf"), "", "", "application/pdf", 9);
        shadowOf(webView).getDownloadListener().onDownloadStart(url("/slow/big.apk"), "", "", "", 9);
        File done = new File(activity.getExternalFilesDir("Download"), "doc.pdf");
        await(() -> done.length() == 9);
        Cursor running = new DownloadManager(activity).query(new DownloadManager.Query().setFilterByStatus(192));
        await(() -> running.requery() && running.moveToFirst() && running.getLong(5) == 9);

        DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
        ShadowLooper.idleMainLooper();
        ExpandableListView listView = list.findViewById(R.id.explistview);
        await(() -> listView.getExpandableListAdapter().getChildrenCount(0) == 1
                && listView.getExpandableListAdapter().getChildrenCount(1) == 1);
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        CompItem finished = null;
        TaskItem task = null;
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (listView.getChildAt(i) instanceof CompItem) {
                finished = (CompItem) listView.getChildAt(i);
            } else if (listView.getChildAt(i) instanceof TaskItem) {
                task = (TaskItem) listView.getChildAt(i);
            }
        }
        assertEquals("doc.pdf", ((TextView) finished.findViewById(R.id.dm_item_name)).getText().toString());
        assertEquals("big.apk", ((TextView) task.findViewById(R.id.dm_item_name)).getText().toString());
        assertEquals("暂停", ((TextView) task.findViewById(R.id.dm_item_down)).getText().toString());

        // edit mode: tick the finished row in its check strip, delete, confirm
        shadowOf(list).clickMenuItem(1);
        long now = SystemClock.uptimeMillis();
        finished.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        finished.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        list.findViewById(R.id.load_deselect_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> listView.getExpandableListAdapter().getChildrenCount(1) == 0);
        assertFalse(done.exists());
        assertEquals(1, listView.getExpandableListAdapter().getChildrenCount(0));

        // the deleted row is no longer selected: delete opens no second dialog
        ShadowDialog.reset();
        list.findViewById(R.id.load_deselect_all).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        release.countDown();
        await(() -> new DownloadManager(list).query(new DownloadManager.Query().setFilterByStatus(200)).getCount() == 1);
    }

    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /** the download list's icons: decoding or downloading one leaves no file open; a download cut off midway is not kept */
    @Test
    public void iconsLeaveNoFileOpenAndACutOffDownloadIsNotKept() throws Exception {
        ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
        FileCache cache = new FileCache(RuntimeEnvironment.getApplication());
        new File(FileManager.getSaveFilePath()).mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", cache.getFile(url("/icon.png")));
        assertNotNull(loader.getBitmap(url("/icon.png")));
        int open = openFiles();
        for (int i = 0; i < 50; i++) {
            loader.getBitmap(url("/icon.png"));
        }
        assertTrue(openFiles() < open + 20);

        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.getResponseBody().flush();
            throw new IOException("the connection drops");
        });
        open = openFiles();
        for (int i = 0; i < 20; i++) {
            assertNull(loader.getBitmap(url("/cut/icon.png")));
        }
        assertTrue(openFiles() < open + 10);
        assertFalse(cache.getFile(url("/cut/icon.png")).exists());
    }
}
