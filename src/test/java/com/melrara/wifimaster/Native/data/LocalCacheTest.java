/*
 * Checks the per-account CacheDao tables and the StoreProvider key/value store by writing them
 * directly and reading them back through CacheDao and DataInterface, so the JSON field names each
 * reader expects are covered. Singletons are reset before each test because DataInterface and the
 * store are held in static fields and would otherwise keep an earlier test's context.
 */
package com.melrara.wifimaster.Native.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.MessageInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.data.api.CacheDao;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.Native.data.storage.cache.StoreProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The per-account cache database and the key/value store, read back the way DataInterface reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class LocalCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    /**
     * Builds count messages numbered from from, each with id m<i>, time 1000000+i and content
     * ending in i, so a higher number always means a later time.
     */
    private static ArrayList<MessageInfo> messages(int from, int count) {
        ArrayList<MessageInfo> list = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            MessageInfo info = new MessageInfo();
            info.id = "m" + i;
            info.time = String.valueOf(1000000 + i);
            info.content = "消息" + i;
            list.add(info);
        }
        return list;
    }

    @Test
    public void theMessageCacheKeepsTheNewestMessages() {
        CacheDao cache = new CacheDao(context);
        cache.saveMessages(messages(0, 1001));
        cache.saveMessages(messages(1001, 1));

        List<MessageInfo> newest = cache.getMessages(null, "2000");
        assertEquals(502, newest.size());
        assertEquals("m1001", newest.get(0).id);
        assertEquals("m500", newest.get(newest.size() - 1).id);
        assertEquals("消息1001", newest.get(0).content);
    }

    @Test
    public void theStoreAndTheOwnHotspotCacheRoundTripARecord() {
        // The audit list is stored as a JSON array under the key "audit" and must come back as
        // ApRecord fields, including the integer status and claimType.
        StoreProvider.getStore(context).put("audit",
                "[{\"ssid\":\"Cafe\",\"bssid\":\"aa:bb\",\"status\":2,\"claimType\":2}]");
        ApRecord audit = DataInterface.getInstance(context).getCachedAuditingStat().get(0);
        assertEquals("Cafe", audit.ssid);
        assertEquals("aa:bb", audit.bssid);
        assertEquals(2, audit.status);
        assertEquals(2, audit.claimType);

        ArrayList<Pair<String, String>> aps = new ArrayList<>();
        // Numbers stored as strings (latitude, storeType) must come back as a double and an int,
        // and name and homePage must land in nickName and homepage.
        aps.add(new Pair<>("ap1", "{\"ssid\":\"Cafe\",\"name\":\"小店\",\"homePage\":\"http://shop\","
                + "\"latitude\":\"22.5\",\"longitude\":\"113.9\",\"storeType\":\"3\"}"));
        new CacheDao(context).saveApList(aps);
        TWifiInfo info = DataInterface.getInstance(context).loadCachedWifiInfo().get(0);
        assertEquals("Cafe", info.ssid);
        assertEquals("小店", info.nickName);
        assertEquals("http://shop", info.homepage);
        assertEquals(22.5, info.latitude, 0);
        assertEquals(3, info.storeType);
    }
}
