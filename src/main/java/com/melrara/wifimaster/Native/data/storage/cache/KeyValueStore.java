package com.melrara.wifimaster.Native.data.storage.cache;

/**
 * Keyed cache contract. Both shown implementations return null from get and remove2 when the key
 * is absent.
 */
public interface KeyValueStore<T> {
    void put(String key, T t);
    T get(String key);
    T remove2(String key);
    void clear2();
}
