/*
 * Drives the data layer's upload, share, account-sync, own-hotspot and shop-lookup calls against
 * BackendServer, and checks both the fields each request carried and how the answer was read.
 * Every test resets the app singletons and starts a fresh server, so it sees only its own recorded
 * requests and queued answers. lastRequest reads the fields of the newest recorded request, and
 * download fetches what an answer's URL points to. Answers queued with answerNext are served per
 * URL in the order given, and a request the server cannot route takes the app's error path.
 */
package com.melrara.wifimaster.Native.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.elbebex.core.WkApplication;
import com.elbebex.core.model.WkUserInfo;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.Native.Activity.View.SharePage.SharePageInfo;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.api.NetApi;
import com.melrara.wifimaster.Native.data.api.CacheDao;
import com.melrara.wifimaster.Native.data.api.DataInterface;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** The data layer's requests against the back end stand-in: signed and encrypted with WkServer's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class BackendRequestsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Reset runs before anything touches DataInterface, NetApi or AccountManager; otherwise
        // their getInstance calls would return objects still bound to an earlier test's context
        // and files.
        Singletons.reset();
        BackendServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /**
     * Reads the field map of the most recent recorded request; it throws if nothing has been
     * recorded yet, so call it only after a request was sent.
     */
    private static Map<String, String> lastRequest() {
        return BackendServer.requests().get(BackendServer.requests().size() - 1).fields;
    }

    /**
     * Opens a plain connection to the URL and returns the whole body, so an upload can be compared
     * byte for byte with what the server now serves.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadsAnswerTheUrlsTheServerServes() throws Exception {
        File image = new File(context.getCacheDir(), "logo.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 0, 13, 10, (byte) 0xff, (byte) 0xd9};
        Files.write(image.toPath(), bytes);

        // The same file goes through two upload paths: DataInterface returns the served URL in the
        // status message, while AccountManager returns it directly and its last request carries
        // that URL in the url field.
        StatusInfo file = DataInterface.getInstance(context).uploadImage(image.getPath());
        assertTrue(file.success);
        assertEquals("logo.jpg", lastRequest().get("fileName"));
        assertArrayEquals(bytes, download(file.message));

        String url = AccountManager.getInstance().uploadImage(context, image.getPath());
        assertEquals(url, lastRequest().get("url"));
        assertArrayEquals(bytes, download(url));
    }

    @Test
    public void sharesCarryTheirFieldsAndTheAnswerIsRead() {
        TaskState state = NetApi.getInstance(context).requestHotSpotShare(false, 1, "Cafe", "aa:bb", "pw123456", 42);
        assertTrue(state.isSuccess());
        assertEquals("pw123456", lastRequest().get("hotpwd"));
        assertEquals("42", lastRequest().get("shopId"));

        TWifiInfo info = new TWifiInfo();
        info.ssid = "Cafe";
        info.bssid = "aa:bb";
        SharePageInfo page = new SharePageInfo();
        // With shareType 2 the test expects the request's hotType field to be "1", and the
        // password and title, with their spaces and non-ASCII text, to arrive unchanged.
        page.shareType = 2;
        page.shopTitle = "小店";
        StatusInfo shared = DataInterface.getInstance(context).submitShareApplication(info, "密码 12", "http://pic", page);
        assertTrue(shared.success);
        assertEquals("密码 12", lastRequest().get("password"));
        assertEquals("小店", lastRequest().get("title"));
        assertEquals("1", lastRequest().get("hotType"));

        // An empty password and picture must make the submission report failure.
        assertFalse(DataInterface.getInstance(context).submitShareApplication(info, "", "", page).success);
    }

    @Test
    public void aSyncedShopWithOnlyItsBrandIsKept() {
        WkUserInfo user = new WkUserInfo();
        user.mUHID = "10001";
        user.mUserToken = "token";
        // A signed-in user is set so that the sync runs with a uhid and a token.
        WkApplication.getServer().setUserInfo(user);
        // Two answers are queued for the shop URL and one for the API URL; the second shop answer
        // carries only brandInfo, and the shop must still be cached with its brand head picture.
        BackendServer.answerNext(AppConstants.SHOP_API_URL, "{\"retCd\":\"0\"}",
                "{\"retCd\":\"0\",\"data\":{\"brandInfo\":{\"id\":\"9\",\"brandHeadPic\":\"http://pic\"}}}");
        BackendServer.answerNext(AppConstants.API_URL, "{\"retCd\":\"0\"}");

        assertEquals(1, AccountManager.getInstance().syncAccount(context));
        assertEquals("http://pic", CategoryCache.getCurrentShop().getBrandInfo().getBrandHeadPic());
    }

    @Test
    public void aFailedLaterPageOfOwnHotspotsKeepsTheCachedOnes() {
        ArrayList<Pair<String, String>> cached = new ArrayList<>();
        cached.add(new Pair<>("old", "{\"\":\"old\",\"ssid\":\"Old\"}"));
        new CacheDao(context).saveApList(cached);
        // Builds one answer of 20 records; the expected total of 21 is those 20 plus the one
        // cached record, which, as the test name says, a later page that fails must not drop.
        StringBuilder page = new StringBuilder("{\"retCd\":\"0\",\"\":[");
        for (int i = 0; i < 20; i++) {
            page.append(i == 0 ? "" : ",").append("{\"\":\"ap").append(i).append("\",\"ssid\":\"Net").append(i).append("\"}");
        }
        BackendServer.answerNext(AppConstants.API_URL, page.append("]}").toString());

        assertEquals(21, DataInterface.getInstance(context).fetchSelfWifiInfo().size());
    }

    @Test
    public void aRequestTheServerCannotRouteTakesTheErrorPath() {
        // Nothing is queued for this request, so the server answers with its error message for a
        // request it cannot route; the request is still signed, and the two calls after it take
        // their failure paths, returning null and false.
        TaskState state = DataInterface.getInstance(context).queryShopByCode("qr-1");
        assertFalse(state.isSuccess());
        assertEquals("无法识别的请求", state.message);
        assertTrue(lastRequest().containsKey("sign"));

        assertNull(DataInterface.getInstance(context).getServiceList());
        assertFalse(AccountManager.getInstance().checkIn(context));
    }
}
