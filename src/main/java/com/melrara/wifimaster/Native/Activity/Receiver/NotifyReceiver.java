/*
 * Broadcast receiver that, on each broadcast delivered to it, reads the intent's action and then
 * returns.
 */
package com.melrara.wifimaster.Native.Activity.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
