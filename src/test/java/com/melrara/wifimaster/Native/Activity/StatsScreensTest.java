/*
 * Robolectric tests of the analysis, access-info and visitor screens and of TimelineChart. setUp
 * writes one hotspot into the CacheDao list and seven days of its statistics into the preferences,
 * stamped with today's key, so the screens take the statistics from the cache. Tests that need the
 * back end call answer first, which binds an HttpServer to the port of SERVER_URL and counts each
 * request in asked; tests then check both the visible texts, collected depth-first by texts, and
 * how many requests were made. The chart tests lay a TimelineChart out below a 400 px view and
 * read the private coordinates of its segment views.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.data.api.CacheDao;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.Native.prefs.PrefsHelper;
import com.melrara.wifimaster.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The statistics screens opened by intent, on a hotspot and the day's statistics in the cache. The back end's
 * answers are the test's input: a loopback server at the back end's address gives them in the order asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class, qualifiers = "h1200dp")
public class StatsScreensTest {

    /**
     * The hotspot's MAC, which serves as its id in the cached list and in the statistics, and
     * which the editor intent must carry back.
     */
    private static final String AP = "aa:bb:cc:dd:ee:01";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted on the server's handler thread and read by the test thread, hence atomic; each
     * request is counted before its answer is chosen.
     */
    private final AtomicInteger asked = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        ArrayList<Pair<String, String>> aps = new ArrayList<>();
        aps.add(new Pair<>(AP, "{\"\":\"" + AP + "\",\"mac\":\"" + AP + "\",\"ssid\":\"Cafe\"}"));
        new CacheDao(context).saveApList(aps);
        StringBuilder days = new StringBuilder();
        // Seven entries for i = 7 down to 1, where each day's conncnt is i and devcnt is 10 × i,
        // so the first entry has conncnt 7 and devcnt 70.
        for (int i = 7; i >= 1; i--) {
            days.append(days.length() > 0 ? "," : "").append("{\"date\":\"").append(AppUtils.dayKey(i))
                    .append("\",\"conncnt\":\"").append(i).append("\",\"devcnt\":\"").append(10 * i).append("\",\"\":\"0\"}");
        }
        PrefsHelper.putString(context, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataKey,
                "{\"statisInfo\":[{\"\":\"" + AP + "\",\"data\":[" + days + "]}]}");
        // The cache time is today's key, which makes the cached statistics count as the day's and
        // spares a request for them.
        PrefsHelper.putString(context, PrefsHelper.dataPrefName, PrefsHelper.selfHotpointDataTimeKey, AppUtils.dayKey(0));
    }

    @After
    public void tearDown() {
        // Null in tests that never started a server, such as the chart tests.
        if (server != null) {
            server.stop(0);
        }
    }

    private void answer(String... answers) throws Exception {
        // The port comes from SERVER_URL so the app's requests reach this server; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(AppConstants.SERVER_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Past the last answer the last one repeats: with three answers, a fourth request gets
            // the third again.
            byte[] body = answers[Math.min(asked.getAndIncrement(), answers.length - 1)].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 passes of a 10 ms sleep, each advancing the main looper's clock by 50 ms so
        // that delayed posts such as chart animations also run; that gives about 4 s of real time
        // and 20 s of looper time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> texts(View view, List<String> into) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden
        // placeholders never show up in the collected texts.
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        // Children are visited in their index order after the parent's own text, which is the
        // order the visitor test asserts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * The first hotspot from the cache filled in setUp is passed as the screen's EXTRA_WIFI_INFO.
     */
    private Intent withCachedHotspot(Class<? extends Activity> screen) {
        return new Intent(context, screen).putExtra(AppConstants.EXTRA_WIFI_INFO,
                DataInterface.getInstance(context).loadCachedWifiInfo().get(0));
    }

    @Test
    public void analysisDrawsTheDaysCachedWeekAndRanksTheBestHotspots() throws Exception {
        // The only answer is the best-hotspot ranking; the third entry's mark of 30.4 must show as
        // 30 visitors.
        answer("{\"retCd\":\"0\",\"star\":{\"ssid\":\"Cafe\",\"nickName\":\"咖啡馆\",\"mark\":4.5},"
                + "\"comment\":{\"ssid\":\"Bar\",\"mark\":12},\"conncnt\":{\"ssid\":\"Shop\",\"mark\":30.4}}");
        // Created, started and resumed but not yet visible, so the waiting spinner can disappear
        // before the first layout.
        ActivityController<APAnalysisActivity> opening = Robolectric.buildActivity(APAnalysisActivity.class)
                .create().start().resume();
        Activity activity = opening.get();
        // the data arrives before the screen's first layout
        waitFor(() -> activity.findViewById(R.id.layout_chart_waiting_progressbar).getVisibility() == View.GONE);
        opening.visible();
        // The chart's views are the second child of the chart layout.
        ViewGroup chart = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_chart_analysis)).getChildAt(1);

        // 7 day lines, 6 value lines and the axis, then the 6 segments between the 7 days
        waitFor(() -> chart.getChildCount() == 20);
        // the first segment runs rightwards from the first day: the points were placed in the laid-out chart
        View segment = chart.getChildAt(14);
        Field startX = segment.getClass().getDeclaredField("startX");
        Field endX = segment.getClass().getDeclaredField("endX");
        startX.setAccessible(true);
        endX.setAccessible(true);
        assertTrue(endX.getFloat(segment) > startX.getFloat(segment));
        List<String> shown = texts(activity.findViewById(R.id.listview_analysis), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("咖啡馆", "评分4.5分", "Bar", "本周收到12条评论", "本周有30人来过")));
        // the statistics came from the day's cache: the back end was asked for the best hotspots alone
        assertEquals(1, asked.get());
    }

    @Test
    public void accessInfoShowsTheAnsweredVisitorsAndWeekAndKeepsTheCachedHotspotForTheEditor() throws Exception {
        StringBuilder days = new StringBuilder();
        for (int i = 7; i >= 1; i--) {
            days.append(days.length() > 0 ? "," : "").append("{\"date\":\"").append(AppUtils.dayKey(i))
                    .append("\",\"conncnt\":\"1\",\"devcnt\":\"").append(i).append("\",\"\":\"0\"}");
        }
        // In order, the visitors, the week's statistics and a failed hotspot lookup (retCd -1); a
        // visitor without a nickname is shown under the generic guest label.
        answer("{\"retCd\":\"0\",\"\":[{\"uhid\":\"u1\",\"nickName\":\"小王\",\"device\":\"iPhone\",\"count\":3},"
                        + "{\"uhid\":\"a0000000000000000000000000000001\",\"device\":\"Android\",\"count\":1}]}",
                "{\"retCd\":\"0\",\"statisInfo\":[{\"\":\"" + AP + "\",\"data\":[" + days + "]}]}",
                "{\"retCd\":\"-1\"}");
        Activity activity = Robolectric.buildActivity(APAccessInfoActivity.class,
                withCachedHotspot(APAccessInfoActivity.class)).setup().get();
        ViewGroup chart = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_chart_apaccess)).getChildAt(1);

        waitFor(() -> chart.getChildCount() == 20);
        List<String> shown = texts(activity.findViewById(R.id.listview_apaccessinfo), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("未命名热点", "Cafe", "小王", "来自iPhone", "来了3天", "游客用户")));
        // Exactly the three answers were used, so none of the screen's requests was repeated.
        assertEquals(3, asked.get());
        // the hotspot lookup failed: the unnamed hotspot from the cache still goes to the editor
        activity.findViewById(R.id.img_list_header_modify).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAPInfoActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(AP, ((TWifiInfo) editor.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO)).apId);
    }

    @Test
    public void visitorsLoadSevenDaysAndShowARepeatVisitWithinTheHourOnce() throws Exception {
        // Five records: the first visitor's 10:45 visit falls within the hour after 10:00 and must
        // not be listed, while the 12:00 one is; the type 2 record is a comment with a star count
        // and text.
        answer("{\"retCd\":\"0\",\"\":["
                + "{\"uhid\":\"u1\",\"nickName\":\"小王\",\"date\":\"202501011000\",\"type\":1,\"device\":\"iPhone\"},"
                + "{\"uhid\":\"u1\",\"nickName\":\"小王\",\"date\":\"202501011045\",\"type\":1,\"device\":\"iPhone\"},"
                + "{\"uhid\":\"a0000000000000000000000000000001\",\"date\":\"202501011015\",\"type\":1,\"device\":\"Android\"},"
                + "{\"uhid\":\"u1\",\"nickName\":\"小王\",\"date\":\"202501011200\",\"type\":1,\"device\":\"iPhone\"},"
                + "{\"uhid\":\"u2\",\"nickName\":\"老李\",\"date\":\"202501011300\",\"type\":2,\"star\":4,\"comment\":\"网速快\"}]}",
                "{\"retCd\":\"0\"}");
        // EXTRA_VISITOR_COUNT of 3 becomes the count in the list's first line.
        Activity activity = Robolectric.buildActivity(VisitorsActivity.class,
                withCachedHotspot(VisitorsActivity.class).putExtra(AppConstants.EXTRA_VISITOR_COUNT, 3)).setup().get();

        waitFor(() -> texts(activity.findViewById(R.id.recyclerView_visitor), new ArrayList<>()).contains("只显示最近7天的访客"));
        List<String> shown = texts(activity.findViewById(R.id.recyclerView_visitor), new ArrayList<>());
        // The rows must be in time order 10:00, 10:15, 12:00, 13:00, with the footer last.
        assertEquals(List.of("共有3人来过", "01/01", "10:00", "小王", "来自iPhone", "01/01", "10:15", "游客用户", "来自Android",
                "01/01", "12:00", "小王", "来自iPhone", "01/01", "13:00", "老李", "发出评论:", "4", "网速快", "只显示最近7天的访客"),
                shown);
        // One request per day for seven days: the first day gets the records and the six others
        // repeat the empty success answer.
        assertEquals(7, asked.get());
    }

    /** a statistics chart laid out 400 px below another view of its parent */
    private ViewGroup chartBelowAView(com.melrara.wifimaster.Native.Activity.View.common.TimelineChart timeline) {
        android.widget.LinearLayout parent = new android.widget.LinearLayout(context);
        parent.setOrientation(android.widget.LinearLayout.VERTICAL);
        parent.addView(new View(context), new android.widget.LinearLayout.LayoutParams(600, 400));
        ViewGroup chart = (ViewGroup) timeline.createView(context, 180, -1);
        parent.addView(chart);
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 1000);
        return chart;
    }

    /**
     * Reads a private float field of the owner's own class by reflection.
     */
    private static float at(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(owner);
    }

    @Test
    public void aChartBelowAnotherViewDrawsItsLineInsideItself() throws Exception {
        com.melrara.wifimaster.Native.Activity.View.common.TimelineChart timeline =
                new com.melrara.wifimaster.Native.Activity.View.common.TimelineChart();
        ViewGroup chart = chartBelowAView(timeline);
        timeline.setData(new ArrayList<>(List.of(3, 6)));
        // 2 day lines, 6 value lines and the axis, then the segment
        waitFor(() -> chart.getChildCount() == 10);
        View segment = chart.getChildAt(9);
        // Coordinates must be relative to the chart: measured from the parent they would include
        // the 400 px offset and exceed the chart's height.
        assertTrue(at(segment, "startY") < chart.getHeight() && at(segment, "endY") < chart.getHeight());
        assertTrue(at(segment, "startX") < at(segment, "endX") && at(segment, "endX") < chart.getWidth());
    }

    @Test
    public void aOneValueChartGivenNewDataAtOnceDrawsItsDotFirst() throws Exception {
        com.melrara.wifimaster.Native.Activity.View.common.TimelineChart timeline =
                new com.melrara.wifimaster.Native.Activity.View.common.TimelineChart();
        ViewGroup chart = chartBelowAView(timeline);
        // Reads the chart's private animating flag on each call.
        BooleanSupplier animating = () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(timeline, "animating");
        // The looper is idled first so that the chart's layout work is done before data arrives.
        shadowOf(Looper.getMainLooper()).idle();
        timeline.setData(new ArrayList<>(List.of(5)));
        // Polled on the test thread without idling the looper, for at most 400 × 10 ms, until the
        // one-value animation has begun.
        for (int i = 0; i < 400 && !animating.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // new data (none) while the dot is still to be drawn: it waits until the dot is done
        timeline.setData(new ArrayList<>());
        // Two main-looper tasks are run one by one, so the empty data arrives while the dot is
        // still to be drawn.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Thread.sleep(300);
        // a day line, 6 value lines, the axis and the dot
        waitFor(() -> chart.getChildCount() == 9 && !animating.getAsBoolean());
    }

    @Test
    public void aBestHotspotRowReusedForOneWithNoNameOrLogoDropsTheOldNameAndPicture() throws Exception {
        answer("{\"retCd\":\"0\",\"star\":{\"ssid\":\"Cafe\",\"nickName\":\"咖啡馆\",\"mark\":4.5},"
                + "\"comment\":{\"ssid\":\"Bar\",\"mark\":12}}");
        Activity activity = Robolectric.buildActivity(APAnalysisActivity.class).setup().get();
        android.widget.ListView list = activity.findViewById(R.id.listview_analysis);
        // Three rows from an answer with two ranked hotspots.
        waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        android.widget.ImageView picture = row.findViewById(R.id.img_griditem_bestwifi);
        // the first hotspot's picture as its logo would have put it there
        picture.setImageBitmap(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        // scrolling hands the row to the second hotspot, which has neither a name nor a logo
        list.getAdapter().getView(2, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.txt_griditem_bestwifi_name)).getText().toString());
        // The old name must be cleared and the picture reset to the default drawable.
        assertEquals(R.drawable.default_head_2, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void accessInfoTakesATouchWhileTheLoadedVisitorsAreOnTheirWayToTheList() throws Exception {
        java.util.concurrent.CountDownLatch lookup = new java.util.concurrent.CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(AppConstants.SERVER_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            int n = asked.getAndIncrement();
            try {
                // the hotspot lookup (the third request) is answered when the test says so
                lookup.await(n == 2 ? 30 : 0, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interruption is wrapped in
                // one.
                throw new java.io.IOException(e);
            }
            // Only the first request, the visitors, succeeds; every other request, the lookup
            // included, gets retCd -1.
            byte[] body = (n == 0 ? "{\"retCd\":\"0\",\"\":[{\"uhid\":\"u1\",\"nickName\":\"小王\",\"device\":\"iPhone\",\"count\":3}]}"
                    : "{\"retCd\":\"-1\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(APAccessInfoActivity.class,
                withCachedHotspot(APAccessInfoActivity.class)).setup().get();
        android.widget.ListView list = activity.findViewById(R.id.listview_apaccessinfo);
        // All three requests are awaited before the lookup is released.
        waitFor(() -> asked.get() == 3);
        lookup.countDown();
        // the load has ended and posted its result; before that runs, a touch brings the list back to touch mode
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        list.onTouchModeChanged(true);
        // The visitor must still reach the list after the touch.
        waitFor(() -> texts(list, new ArrayList<>()).contains("小王"));
    }
}
