/*
 * Starts the system Wi-Fi settings screen from any context, where the user can manage saved
 * networks.
 */
package com.melrara.wifimaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system's Wi-Fi settings, where the user can forget a saved network the app may not remove.
 */
public class WifiSettingsNavigator {

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // A context that is not an Activity has no task for the new screen to join, so Android
        // needs FLAG_ACTIVITY_NEW_TASK here.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
