package com.melrara.wifimaster.Native.data.storage.cache;

/**
 * Keyed cache contract. Both shown implementations return null from get and remove when the key
 * is absent.
 */
public interface KeyValueStore<T> {
    void put(String key, T t);
    T get(String key);
    T remove(String key);
    void clear();
}
