/*
 * Drives the merchant flows end to end under Robolectric against the in-process BackendServer: the
 * coupon QR scan through the capture screen, the merchant tab's three outcomes (failure,
 * authentication steps, shop web page), draft validation, and the whole five-step authentication
 * wizard. Every test starts from setUp and ends in tearDown, which bracket the server's lifetime.
 * Answers are queued with BackendServer.answerNext before the screen that asks for them is built,
 * and what the app sent is read back from BackendServer.requests(). The helpers waitFor and toast
 * pump the main looper, because the app posts its results there from background work.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elbebex.core.WkSettings;
import com.elbebex.scan.ui.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Hybrid.browser.js.WifiMasterJavascriptInterface;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep1Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep2Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep3Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep4Fragment;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.MerchantAuthStep5Fragment;
import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The merchant page, the five authentication steps and the coupon scan. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

    @Before
    public void setUp() throws Exception {
        // Shared singletons are reset before the server starts and the application is readied, so
        // nothing left by an earlier test reaches this one.
        Singletons.reset();
        BackendServer.start();
        WifiMasterApplication.getInstance().onAppReady();
        // Camera, location and storage are granted up front, so the scan, address picker and photo
        // flows never stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        // The camera property is set only by the coupon test; clearing it keeps that picture out
        // of every later test.
        System.clearProperty("wifimaster.camera");
    }

    /**
     * Polls at most 400 times with a 50 ms sleep, about 20 seconds, and idles the main looper each
     * round so that posted callbacks can run. The final assert makes a timeout fail the test
     * instead of letting it go on with a false condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the URL path is compared. The scan runs newest first, so when an endpoint was called
     * more than once the latest request's fields are returned; the result is null when no request
     * matched.
     */
    private static Map<String, String> lastTo(String url) {
        String path = Uri.parse(url).getPath();
        for (int i = BackendServer.requests().size() - 1; i >= 0; i--) {
            if (BackendServer.requests().get(i).path.equals(path)) {
                return BackendServer.requests().get(i).fields;
            }
        }
        return null;
    }

    /**
     * The looper is idled first so that a toast posted from a callback has been shown; the result
     * is null while no toast exists.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Native graphics mode lets the capture screen read the real pixels of the generated PNG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedCouponCodeIsSentToTheServer() throws Exception {
        // Each set module of the 240 by 240 matrix becomes a black pixel (0) and every other one a
        // white pixel (0xFFFFFF), so the image holds exactly the encoded text.
        BitMatrix code = new QRCodeWriter().encode("COUPON-42", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "coupon.png");
        ImageIO.write(image, "png", picture);
        // The file's path goes into the camera system property, which tearDown clears again.
        System.setProperty("wifimaster.camera", picture.getPath());

        ScanCouponActivity coupon = Robolectric.buildActivity(ScanCouponActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The coupon screen starts the scan for a result by itself once it is set up. The intent
        // is then resolved through the package manager, so the check holds even when the intent is
        // implicit.
        Intent scan = shadowOf(coupon).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(),
                coupon.getPackageManager().resolveActivity(scan, 0).activityInfo.name);

        // The capture screen is built from a copy of the scan intent, as if the system had
        // launched it.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup();
        ViewGroup preview = capture.get().findViewById(R.id.preview_view_layout);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Robolectric's fake surface never calls surfaceCreated on its own, so each registered
        // callback is invoked by hand to start the preview and the decoding.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Decoding finishes asynchronously, so the test waits until the capture screen is
        // finishing before it reads the result.
        waitFor(() -> capture.get().isFinishing());
        Intent result = shadowOf(capture.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        assertEquals("COUPON-42", result.getStringExtra("QR_CODE"));

        // The request count is taken before the result is handed back, so the request at that
        // index is the first one the coupon screen sends.
        int asked = BackendServer.requests().size();
        shadowOf(coupon).receiveResult(scan, Activity.RESULT_OK, result);
        waitFor(coupon::isFinishing);
        assertEquals(Uri.parse(AppConstants.SHOP_API_URL).getPath(), BackendServer.requests().get(asked).path);
        // No answer was queued, so the back end sends its default reply, and its message is what
        // the screen shows as a toast.
        assertEquals("无法识别的请求", toast());
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** the home screen on the merchant page, once the back end answered the shop's state (null: no answer) */
    private static MainActivity merchantPage(String shopAnswer) throws Exception {
        // With null, nothing is queued, so the tab gets the server's default reply and lands on
        // the failure layout.
        if (shopAnswer != null) {
            BackendServer.answerNext(AppConstants.SHOP_API_URL, shopAnswer);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_merchant).performClick();
        // Waits for whichever of the three layouts appears first and does not check which one; the
        // callers assert that.
        waitFor(() -> shown(main, R.id.failedLayout) || shown(main, R.id.merchant_authentication_layout)
                || shown(main, R.id.webViewLayout));
        return main;
    }

    @Test
    public void aNewShopSeesTheAuthenticationStepsWhoseButtonOpensTheForm() throws Exception {
        MainActivity main = merchantPage(null);
        // The failure text comes from the default reply. The test then queues a flag-0 answer and
        // taps the failure layout, which asks the shop API again.
        assertEquals("无法识别的请求", text(main, R.id.failedMessage));
        BackendServer.answerNext(AppConstants.SHOP_API_URL, "{\"retCd\":\"0\",\"result\":{\"flag\":0}}");
        main.findViewById(R.id.failedLayout).performClick();
        waitFor(() -> shown(main, R.id.merchant_authentication_layout));
        assertEquals("提交审核", text(main, R.id.merchantButton));
        main.findViewById(R.id.merchantButton).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(MerchantAuthActivity.class.getName(), form.getComponent().getClassName());
        // The flag 0 from the answer reaches the form as status 0 in the ShopInfo extra.
        assertEquals(0, ((ShopInfo) form.getSerializableExtra(AppConstants.EXTRA_SHOP_INFO)).getStatus());
    }

    @Test
    public void anAuthenticatedShopSeesItsPageWhoseAddressRequestIsAnsweredFromThePicker() throws Exception {
        // Flag 3 with shopId 7 makes the tab load the web page for shop 7 instead of the
        // authentication steps.
        MainActivity main = merchantPage("{\"retCd\":\"0\",\"result\":{\"flag\":3,\"shopId\":7}}");
        WebView page = main.findViewById(R.id.webView);
        String shopPage = "https://shops.example/localshop/shop/shopdetail.html#/?shopId=7";
        assertEquals(shopPage, shadowOf(page).getLastLoadedUrl());
        // a link to another site does not load in the page that holds the bridges; one of the shop site does
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/"));
        assertEquals(shopPage, shadowOf(page).getLastLoadedUrl());
        // A link inside the shop site is loaded into the same page, which keeps the JavaScript
        // bridges.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://shops.example/localshop/shop/coupon.html");
        assertEquals("https://shops.example/localshop/shop/coupon.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.scanButton).getVisibility());

        ((WifiMasterJavascriptInterface) shadowOf(page).getJavascriptInterface("WiFiMaster")).selectAddress("onAddress");
        // Idling lets the bridge call, which runs off the main thread, start the address picker.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(InputAddressActivity.class.getName(), picker.getComponent().getClassName());
        TMapPoint point = new TMapPoint();
        point.name = "老王面馆";
        point.province = "天河路1号";
        point.uid = "440000";
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("map_point", point));
        // The page is answered with a javascript: URL that calls the callback named by the page
        // with a JSON string. Here the point's province value becomes "address" and its uid
        // becomes "provinceId".
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:onAddress(\"{") && js.contains("\\\"address\\\":\\\"天河路1号\\\"")
                && js.contains("\\\"provinceId\\\":\\\"440000\\\""));
    }

    @Test
    public void aDraftWhoseCategoryLacksItsSubcategoryIsNotSubmitted() throws Exception {
        // Every field is filled and the category has an id and a name but no subcategory, so only
        // the category check can reject the draft.
        ShopInfo draft = new ShopInfo();
        draft.setShopName("老王面馆");
        draft.setLocalHeaderPic("/sdcard/shop.png");
        draft.setShopAddress("广东省 广州市 天河区 天河路1号");
        draft.setLatitude("23.13");
        draft.setLongitude("113.32");
        BrandCategory category = new BrandCategory();
        category.setCategoryId("1");
        category.setCategoryName("餐饮");
        draft.setShopCategory(category);
        draft.setShopPhoneNumber("020-12345678");
        draft.setBusinessTimes("09:00-21:30");
        draft.setProxyNo("无");
        // The draft is stored in the private setting that MerchantAuthActivity restores on
        // creation, so the form opens already filled.
        WkSettings.setStringValuePrivate("input_merchant_info_cache", draft.toJson().toString());

        MerchantAuthActivity activity = Robolectric.buildActivity(MerchantAuthActivity.class).setup().get();
        assertEquals("餐饮", text(activity, R.id.merchant_category));
        // The check button rejects the draft with a toast, and the container still holds step 1.
        activity.findViewById(R.id.next_step_check).performClick();
        assertEquals("请选择商铺分类", toast());
        assertTrue(step(activity) instanceof MerchantAuthStep1Fragment);
    }

    /**
     * Returns whichever fragment the wizard's container holds at the moment, which is how the
     * tests tell the current step.
     */
    private static Fragment step(MerchantAuthActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** taps the view, picks "from the album" in the photo popup and answers the gallery with the file */
    private static void pickPhoto(Activity activity, int id, File photo) {
        // Tapping the view opens a popup window rather than a dialog, so the popup is found
        // through the application's latest popup window.
        activity.findViewById(id).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_pick_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery request is answered with a file URI for the given photo.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void theFiveStepsGoThroughOnTypedInputWithTheDraftKeptAcrossARestart() throws Exception {
        String shopApi = AppConstants.SHOP_API_URL;
        // Three answers for the shop API are queued in the order they are asked for: the category
        // list (one category with one subcategory), the submitted shop's id 77, and the share
        // check with isShare 0.
        BackendServer.answerNext(shopApi, "{\"retCd\":\"0\",\"result\":[{\"serviceId\":\"1\",\"serviceName\":\"餐饮\","
                + "\"secServiceList\":[{\"serviceId\":\"11\",\"serviceName\":\"面馆\"}]}]}",
                "{\"retCd\":\"0\",\"result\":{\"shopId\":77}}", "{\"retCd\":\"0\",\"result\":{\"isShare\":0}}");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shop.png");
        // The photo only has to exist for the upload; it starts with the PNG signature but is not
        // a decodable image.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});

        // step 1: the form, saved as a draft
        ActivityController<MerchantAuthActivity> first = Robolectric.buildActivity(MerchantAuthActivity.class).setup();
        MerchantAuthActivity activity = first.get();
        type(activity, R.id.merchant_name, "老王面馆");
        type(activity, R.id.merchant_phone_number, "020-12345678");
        type(activity, R.id.merchant_proxy_no, "无");
        pickPhoto(activity, R.id.merchant_header_pic, photo);
        activity.findViewById(R.id.merchant_address_layout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InputAddressActivity.class.getName(), picker.getComponent().getClassName());
        TMapPoint point = new TMapPoint();
        point.province = "天河路1号";
        point.city = "广东省";
        point.district = "广州市";
        point.street = "天河区";
        point.uid = "440000";
        point.location = new LocationInfo();
        point.location.latitude = 23.13;
        point.location.longitude = 113.32;
        // The address text is built from city, district, street and province joined by spaces,
        // which gives "广东省 广州市 天河区 天河路1号" after the restart.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("map_point", point));
        activity.findViewById(R.id.merchant_category_layout).performClick();
        // The subcategory list stays empty until the category answer arrives, so the test waits
        // until it holds its one entry before tapping it.
        ListView subCategories = ShadowDialog.getLatestDialog().findViewById(R.id.category2);
        waitFor(() -> subCategories.getCount() == 1);
        subCategories.performItemClick(null, 0, 0);
        activity.findViewById(R.id.merchant_business_time).performClick();
        // The start hour wheel is set to 9, the end hour to 21 and the end minute to 30, while the
        // start minute stays at item 0; the confirmed text is "09:00-21:30".
        Dialog hours = ShadowDialog.getLatestDialog();
        ((WheelView) hours.findViewById(R.id.startTimeHour)).setCurrentItem(9);
        ((WheelView) hours.findViewById(R.id.endTimeHour)).setCurrentItem(21);
        ((WheelView) hours.findViewById(R.id.endTimeMinute)).setCurrentItem(30);
        hours.findViewById(R.id.confirm).performClick();
        activity.findViewById(R.id.save_to_cache).performClick();
        assertEquals("已保存到本地", toast());
        // The first activity is fully destroyed, so the second one can only show the fields
        // through the saved draft.
        first.pause().stop().destroy();

        activity = Robolectric.buildActivity(MerchantAuthActivity.class).setup().get();
        assertEquals("老王面馆", text(activity, R.id.merchant_name));
        assertEquals("广东省 广州市 天河区 天河路1号", text(activity, R.id.merchant_address));
        assertEquals("餐饮/面馆", text(activity, R.id.merchant_category));
        assertEquals("09:00-21:30", text(activity, R.id.merchant_business_time));
        activity.findViewById(R.id.next_step).performClick();
        MerchantAuthActivity auth = activity;
        waitFor(() -> step(auth) instanceof MerchantAuthStep2Fragment);

        // step 2: licence and ID photos, uploaded with the shop photo, then the shop is submitted
        pickPhoto(activity, R.id.upload_yyzz_layout, photo);
        pickPhoto(activity, R.id.upload_sfz1_layout, photo);
        pickPhoto(activity, R.id.upload_sfz2_layout, photo);
        // The scan results have signal levels -40 and -60, which scan() turns into BSSIDs ending
        // in 40 and 60.
        shadowOf(wifi()).setScanResults(Arrays.asList(scan("OpenCafe", "[ESS]", -40), scan("LaoWang", "[WPA2-PSK-CCMP][ESS]", -60)));
        activity.findViewById(R.id.next_step).performClick();
        waitFor(() -> step(auth) instanceof MerchantAuthStep3Fragment);
        // There are four uploads: the shop photo from step 1 plus the licence and the two ID
        // photos.
        long uploads = BackendServer.requests().stream()
                .filter(r -> r.path.equals(Uri.parse(AppConstants.FILE_UPLOAD_URL).getPath())).count();
        assertEquals(4, uploads);

        // step 3: the networks by signal; the secured one is free to claim
        ListView networks = activity.findViewById(R.id.listview_sharewifi_wifilist);
        // The list is in signal order, so the open network at -40 comes first and is marked as not
        // shareable, and the WPA2 network at -60 is item 1.
        waitFor(() -> networks.getCount() == 2);
        assertEquals("不可分享", ((TextView) networks.getAdapter().getView(0, null, networks)
                .findViewById(R.id.listitem_sharewifi_content)).getText().toString());
        networks.performItemClick(null, 1, 1);
        waitFor(() -> step(auth) instanceof MerchantAuthStep4Fragment);

        // step 4: agreement, password, reconnect, share
        assertEquals("老王面馆", text(activity, R.id.merchant_name));
        activity.findViewById(R.id.agreeProtocolLayout).performClick();
        type(activity, R.id.wifiPassword, "secret-123");
        activity.findViewById(R.id.submit).performClick();
        // Submitting makes the app enable the chosen network. The test then plays the system's
        // part by broadcasting a connected state whose extra info is the SSID in quotes.
        waitFor(() -> shadowOf(wifi()).getLastEnabledNetwork() != null);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(connected).setExtraInfo("\"LaoWang\"");
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        waitFor(() -> step(auth) instanceof MerchantAuthStep5Fragment);
        // The share request carries the SSID without its quotes, the typed password, and the shop
        // id 77 from the submit answer.
        Map<String, String> share = lastTo(AppConstants.HOTSPOT_SHARE_URL);
        assertEquals("LaoWang", share.get("ssid"));
        assertEquals("secret-123", share.get("hotpwd"));
        assertEquals("77", share.get("shopId"));

        // step 5: done
        activity.findViewById(R.id.complete).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The Wi-Fi manager is Robolectric's shadowed one, shared with the app, so scan results set
     * here are the ones the wizard reads.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The BSSID ends in the negated level, for example -40 gives "00:11:22:33:44:40", so two
     * results with different levels never collide.
     */
    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:" + (-level);
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }
}
