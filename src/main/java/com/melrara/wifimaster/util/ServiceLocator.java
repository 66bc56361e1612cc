/*
 * Keeps a static registry that maps a Class key to one instance and starts with a CacheDirs.
 * register overwrites any earlier entry, and get returns null for unregistered types.
 */
package com.melrara.wifimaster.util;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {

    private static Map<Object, Object> services = new HashMap<>();

    static {
        register(CacheDirs.class, new CacheDirs());
    }


    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        return (T) services.get(type);
    }
}
