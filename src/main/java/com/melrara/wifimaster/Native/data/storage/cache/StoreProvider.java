/*
 * Lazily creates one preferences-backed store for the process; getStore is synchronized, so
 * concurrent first calls build only one.
 */
package com.melrara.wifimaster.Native.data.storage.cache;

import android.content.Context;

import com.elbebex.core.WkApplication;
import com.melrara.wifimaster.Native.data.storage.cache.impl.MemoryKeyValueStore;
import com.melrara.wifimaster.Native.data.storage.cache.impl.PrefsKeyValueStore;

public class StoreProvider {
    private static KeyValueStore store;
    private static KeyValueStore memoryStore = new MemoryKeyValueStore();

    /**
     * The preferences file name comes from getUHID() on the first call; later calls reuse that
     * store.
     */
    public synchronized static KeyValueStore getStore(Context context) {
        if (store == null) {
            store = new PrefsKeyValueStore(context.getApplicationContext(),
                    WkApplication.getServer().getUHID());
        }

        return store;
    }
}
