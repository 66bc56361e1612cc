// Stand-in for the Tencent location SDK's manager (com.tencent.map.geolocation): the device's position is the
// setting "wifimaster.location" ("latitude,longitude"). A request for updates gets that position once, on the
// main thread; without the setting it gets error 404 and no location.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TencentLocationManager {

    public static final int ERROR_UNKNOWN = 404;

    private static TencentLocationManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TencentLocationListener listener;

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    /**
     * The request is ignored and only one report is posted, unlike the SDK, which keeps reporting
     * at the request's interval until removeUpdates.
     */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TencentLocationManager.this.listener != listener) {
                    return;
                }
                TencentLocation location = null;
                try {
                    String[] parts = System.getProperty("wifimaster.location", "").split(",");
                    location = new TencentLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                } catch (RuntimeException e) {
                    // no usable setting: no fix
                }
                if (location != null) {
                    listener.onLocationChanged(location, 0, "OK");
                } else {
                    listener.onLocationChanged(null, ERROR_UNKNOWN, "no location");
                }
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }
}
