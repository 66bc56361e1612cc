/*
 * Drives InputAddressActivity through its three steps under Robolectric against a local map web
 * service, with the device position fixed by a system property. toStep2 waits for the first map
 * request, picks the region on the wheel dialog and opens the search; toStep3 goes on from there,
 * searches a name that has no shop and creates one. Results are read from the finishing activity's
 * result intent, where the JSCallback value given at launch must come back. await advances the
 * main looper's clock and sleeps in turn, so the service's replies on other threads and the UI's
 * posted work both progress.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressStep2Fragment;
import com.melrara.wifimaster.Native.Activity.View.Location.InputAddressStep3Fragment;
import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.RegionLoader;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import mapservice.MapWebService;

/**
 * The shop address picker as MerchantPage starts it (a JS callback in the intent): locate, pick the
 * region on the wheels, search shops in it, or create a new point.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAddressActivityTest {

    private ActivityController<InputAddressActivity> controller;
    private InputAddressActivity activity;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Set before the service and the activity start, and cleared in tearDown.
        System.setProperty("wifimaster.location", "23.1291,113.2644");
        MapWebService.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputAddressActivity.class);
        // The controller is kept so a test can recreate the activity as a configuration change
        // would.
        controller = Robolectric.buildActivity(InputAddressActivity.class, intent.putExtra("JSCallback", "onAddress")).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        MapWebService.stop();
        System.clearProperty("wifimaster.location");
    }

    @Test
    public void step1LocatesThenTheWheelPicksTheRegion() {
        // The dialog shown while locating; step 1 is done once it is closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        // the reverse geocode of the located point carries a blank location: the service can't answer it
        await(() -> !loading.isShowing());
        // The first request is the reverse geocode; with a blank location it resolves nothing, so
        // the area text stays empty until the wheels pick a region.
        assertTrue(MapWebService.requests().get(0).startsWith("/v3/geocode/regeo?"));
        assertTrue(MapWebService.requests().get(0).contains("location=&"));
        TextView area = activity.findViewById(R.id.areaText);
        assertEquals("", area.getText().toString());

        pickRegion("广东省", "广州市", "天河区");
        assertEquals("广东省-广州市-天河区", area.getText().toString());
        activity.findViewById(R.id.input_shop_name).performClick();
        await(() -> current() instanceof InputAddressStep2Fragment);
    }

    @Test
    public void step2KeywordSearchInThePickedDistrictReturnsTheTappedShop() {
        toStep2();
        // the screen turns: step 2 stays, in the picked district
        activity = controller.recreate().get();
        assertTrue(current() instanceof InputAddressStep2Fragment);
        type(R.id.search_shop_name, "天河");
        RecyclerView list = activity.findViewById(R.id.shopList);
        await(() -> rowWithTitle(list, "天河城") != null);
        rowWithTitle(list, "天河城").performClick();

        // The tapped shop comes back with its name, its street address in province and its
        // district code in remark.
        TMapPoint shop = result();
        assertEquals("天河城", shop.name);
        assertEquals("天河路208号", shop.province);
        assertEquals(23.1321, shop.location.latitude, 1e-6);
        assertEquals("440106", shop.remark);
        assertEquals("onAddress", shadowOf(activity).getResultIntent().getStringExtra("JSCallback"));
    }

    @Test
    public void step2AsksAFailedPageAgainAndDropsALateAnswerForAnEarlierKeyword() throws Exception {
        toStep2();
        // the search around the located point gets the service's error; its retry row asks the same page again
        RecyclerView list = activity.findViewById(R.id.shopList);
        await(() -> row(list, R.id.loadText, "加载失败，点击重试") != null);
        // Requests are counted before the retry, so the wait sees the new one and the regex checks
        // that it asks page 1 again.
        int asked = MapWebService.requests().size();
        row(list, R.id.loadText, "加载失败，点击重试").performClick();
        await(() -> MapWebService.requests().size() > asked);
        assertTrue(MapWebService.requests().get(asked), MapWebService.requests().get(asked).matches(".*[?&]page=1(&.*)?"));

        // the answer for "天河" is held until the search for "太古" has shown its shop
        String service = System.getProperty("wifimaster.mapservice");
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A proxy on a free local port: it marks the request as held, opens the real service at
        // once, but reads the answer only after the latch is released or 10 s pass.
        late.createContext("/", exchange -> {
            held.set(true);
            try (InputStream in = new URL(service + exchange.getRequestURI()).openStream()) {
                release.await(10, TimeUnit.SECONDS);
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
            answered.set(true);
        });
        late.start();
        try {
            System.setProperty("wifimaster.mapservice", "http://127.0.0.1:" + late.getAddress().getPort());
            // Only the 天河 search goes through the proxy; the property is switched back before the
            // 太古 search, so that one is answered directly.
            type(R.id.search_shop_name, "天河");
            await(held::get);
            System.setProperty("wifimaster.mapservice", service);
            type(R.id.search_shop_name, "太古");
            await(() -> rowWithTitle(list, "太古汇") != null);
            // The late answer is released only after the later search has shown its shop, so it
            // arrives out of order.
            release.countDown();
            await(answered::get);
            // The real sleep and a one-second looper idle give the late answer time to reach the
            // list; the later search's rows must still be the ones shown.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(rowWithTitle(list, "天河城"));
            assertNotNull(rowWithTitle(list, "太古汇"));
        } finally {
            // Restored and the proxy stopped even when an assertion fails, so later tests use the
            // real service.
            System.setProperty("wifimaster.mapservice", service);
            late.stop(0);
        }
    }

    @Test
    public void step3NewPointIsGeocodedFromItsAddress() {
        toStep3("广州市天河区天河路385号");
        assertEquals("阿明茶餐厅", ((EditText) activity.findViewById(R.id.input_shop_name)).getText().toString());
        activity.findViewById(R.id.confirm_create).performClick();

        // The new point comes back with the typed address in province, a longitude geocoded from
        // that address, and the city code in tag.
        TMapPoint point = result();
        assertEquals("阿明茶餐厅", point.name);
        assertEquals("广州市天河区天河路385号", point.province);
        assertEquals(113.3612, point.location.longitude, 1e-6);
        assertEquals("440100", point.tag);
    }

    @Test
    public void onlyBackOnTheWaitingDialogLeavesStep3() {
        toStep3("天河路385号");
        activity.findViewById(R.id.confirm_create).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // While the waiting dialog shows, a volume key leaves step 3 in place; only back returns
        // to step 2.
        press(waiting, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(current() instanceof InputAddressStep3Fragment);
        press(waiting, KeyEvent.KEYCODE_BACK);
        assertTrue(current() instanceof InputAddressStep2Fragment);
    }

    // step 2 finds no shop of that name, so the user creates it and types its address
    private void toStep3(String address) {
        toStep2();
        type(R.id.search_shop_name, "阿明茶餐厅");
        View create = activity.findViewById(R.id.createShopPoint);
        // The create row appears only once the search has found no shop of that name.
        await(() -> create.getVisibility() == View.VISIBLE);
        create.performClick();
        await(() -> current() instanceof InputAddressStep3Fragment);
        type(R.id.input_address, address);
    }

    private void toStep2() {
        await(() -> !MapWebService.requests().isEmpty());
        pickRegion("广东省", "广州市", "天河区");
        activity.findViewById(R.id.input_shop_name).performClick();
        await(() -> current() instanceof InputAddressStep2Fragment);
    }

    // opens the picker and turns each wheel to its name, as a finger drags it
    private void pickRegion(String province, String city, String district) {
        activity.findViewById(R.id.select_city).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // RegionLoader reads the same lists the wheels show, so a name's list index is its wheel
        // index; cities are looked up by the province entry's second value and districts by the
        // city's.
        RegionLoader regions = new RegionLoader(activity);
        Pair<String, String> p = regions.findEntry(regions.getProvinces(), province);
        turn(picker.findViewById(R.id.wheelView1), regions.getProvinces().indexOf(p));
        Pair<String, String> c = regions.findEntry(regions.getCities(p.second), city);
        turn(picker.findViewById(R.id.wheelView2), regions.getCities(p.second).indexOf(c));
        List<Pair<String, String>> districts = regions.getDistricts(c.second);
        turn(picker.findViewById(R.id.wheelView3), districts.indexOf(regions.findEntry(districts, district)));
        picker.findViewById(R.id.btnConfirm).performClick();
    }

    private void turn(WheelView wheel, int index) {
        float y = 100;
        // Drags by one item height per step, upward for a later item: with y = 100, item height
        // 40, current item 0 and index 3, to = 100 − 3 × 40 = −20.
        float to = y - (index - wheel.getCurrentItem()) * wheel.getItemHeight();
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move and the up are timestamped 500 ms and 1500 ms after the down, a slow drag that
        // should settle on an item rather than fling on.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, to, 0));
        // The wheel settles asynchronously, so wait until it reports the wanted item.
        await(() -> wheel.getCurrentItem() == index);
    }

    private static void press(Dialog dialog, int key) {
        // A full press, down then up, then the looper is drained so a fragment change it causes is
        // applied before the caller checks.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Object current() {
        // Whichever step fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private TMapPoint result() {
        // Waits until the activity finishes, requires RESULT_OK, and reads the point under
        // "map_point".
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("map_point");
    }

    private static View rowWithTitle(RecyclerView list, String title) {
        return row(list, R.id.title, title);
    }

    private static View row(RecyclerView list, int id, String text) {
        // Only the list's attached children are searched, so the row must be laid out on screen;
        // null means no such row is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(id);
            if (name != null && text.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // lets the map requests (other threads) and the main thread's posts and delays run until done holds
    private static void await(BooleanSupplier done) {
        // Up to 300 rounds, each advancing the looper's clock by 100 ms and sleeping 10 ms of real
        // time: up to 30 s of posted delays and about 3 s of real waiting.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
