/*
 * Sets every static field listed in FIELDS, each given as a class name and a field name, to null
 * by reflection, so that the next getInstance or getter builds a fresh object on the current
 * test's application.
 */
package com.melrara.wifimaster;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps the classes loaded, so the app's singletons
 * would hold the previous test's context and files: tests call reset() first.
 */
public final class Singletons {

    private static final String[][] FIELDS = {
            {"com.melrara.wifimaster.Native.data.api.DataInterface", "instance"},
            {"com.melrara.wifimaster.Native.api.NetApi", "instance"},
            {"com.melrara.wifimaster.Native.account.AccountManager", "instance"},
            {"com.melrara.wifimaster.Native.data.storage.cache.StoreProvider", "store"},
            {"com.elbebex.core.WkApplication", "sServer"},
            {"com.elbebex.core.download.DownloadManager", "sHelper"},
            {"com.melrara.wifimaster.util.DownloadHelper", "instance"},
            {"com.melrara.wifimaster.Native.data.location.LocationHelper", "instance"},
            {"com.tencent.map.geolocation.TencentLocationManager", "instance"},
            {"com.melrara.wifimaster.Native.data.api.RegionDbHelper", "instance"},
            {"com.melrara.wifimaster.Base.CategoryCache", "merchantCategories"},
            {"com.melrara.wifimaster.Base.CategoryCache", "currentShop"},
    };

    /**
     * A listed class or field that cannot be found throws, so reset fails at once when a singleton
     * is renamed; the order of entries does not matter, since each field is only set to null.
     */
    public static void reset() throws Exception {
        for (String[] entry : FIELDS) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
