/*
 * Callback for one location request; busy requests get code -1 with null info.
 */
package com.melrara.wifimaster.Native.data.location;

public interface LocationCallback {
    void finishLocation(int code, LocationInfo info);
}
