/*
 * Adapts a private SharedPreferences file, named by the constructor argument, to the KeyValueStore
 * contract, storing every value as a String.
 */
package com.melrara.wifimaster.Native.data.storage.cache.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrara.wifimaster.Native.data.storage.cache.KeyValueStore;

public class PrefsKeyValueStore implements KeyValueStore {
    private final String prefsName;
    private SharedPreferences prefs;

    @Override
    public Object get(String key) {
        return getString(key);
    }

    @Override
    public void put(String key, Object o) {
        // Values must be Strings; any other type throws ClassCastException at this cast.
        putString(key, (String) o);
    }

    @Override
    public Object remove(String key) {
        return getAndRemove(key);
    }

    public PrefsKeyValueStore(Context context, String prefsName) {
        this.prefsName = prefsName;
        this.prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // commit() writes synchronously, so each put blocks the calling thread until the write
        // finishes.
        prefs.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getAndRemove(String key) {
        // Reads before removing so the old value, or null if absent, can be returned.
        String data = prefs.getString(key, null);
        prefs.edit().remove(key).commit();

        return data;
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }
}
