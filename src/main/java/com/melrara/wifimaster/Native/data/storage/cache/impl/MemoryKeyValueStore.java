/*
 * Keeps values in a HashMap and locks on the instance around each operation, so calls from
 * different threads are serialized and see each other's writes. Values are stored by reference,
 * and null keys and values are accepted as HashMap allows.
 */
package com.melrara.wifimaster.Native.data.storage.cache.impl;

import java.util.HashMap;
import java.util.Map;

import com.melrara.wifimaster.Native.data.storage.cache.KeyValueStore;

public class MemoryKeyValueStore implements KeyValueStore<Object> {
    private Map<String, Object> map = new HashMap<>();

    @Override
    public void put(String key, Object o) {
        synchronized (this) {
            map.put(key, o);
        }
    }

    @Override
    public Object get(String key) {
        synchronized (this) {
            return map.get(key);
        }
    }

    @Override
    public Object remove(String key) {
        synchronized (this) {
            return map.remove(key);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            map.clear();
        }
    }
}
