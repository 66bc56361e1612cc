/*
 * Turns the system's Wi-Fi broadcasts into messages on the app's bus and fans them out. onCreate
 * registers the receiver, the receiver picks the message id from the broadcast's action and calls
 * dispatch, and dispatch sends a copy to every registered handler whose accepts answers true for
 * that id. The server and the handler list are static, so the whole process shares them, and
 * getServer makes the server on its first call.
 */
package com.elbebex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.bluefay.msg.MessageHandler;
import com.bluefay.msg.MsgApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application base: it holds the one WkServer (the session and keys the requests are signed
 * with) and the in-app message bus, which hands each dispatched message to the handlers registered for
 * its id. The system's Wi-Fi broadcasts come onto the bus as app messages, the broadcast as msg.obj:
 * 128001 the Wi-Fi state, 128004 the supplicant state, 128005 the network state.
 */
public class WkApplication extends MsgApplication {

    private static WkServer sServer;
    /**
     * Copy-on-write, so dispatch can iterate while other threads add or remove handlers; a running
     * loop sees the list as it was when the loop began.
     */
    private static final CopyOnWriteArrayList<MessageHandler> sListeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = Message.obtain();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                msg.what = 128001;
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                msg.what = 128004;
            } else {
                msg.what = 128005;
            }
            msg.obj = intent;
            // This message is never sent itself; dispatch hands out copies of it, so every copy
            // shares the same Intent in obj.
            dispatch(msg);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);
    }

    /**
     * Synchronized so that two threads making their first call at the same time can't create two
     * servers.
     */
    public static synchronized WkServer getServer() {
        if (sServer == null) {
            sServer = new WkServer();
        }
        return sServer;
    }

    public static void addListener(MessageHandler handler) {
        // The contains check keeps a handler from being registered twice, which would make
        // dispatch deliver each message to it twice; null is ignored.
        if (handler != null && !sListeners.contains(handler)) {
            sListeners.add(handler);
        }
    }

    public static void removeListener(MessageHandler handler) {
        sListeners.remove(handler);
    }

    /** each handler registered for msg.what gets its own copy on its thread */
    public static void dispatch(Message msg) {
        for (MessageHandler handler : sListeners) {
            if (handler.accepts(msg.what)) {
                // A Message can be queued only once, which is why each accepting handler needs its
                // own Message.obtain copy carrying the same what and obj.
                handler.sendMessage(Message.obtain(msg));
            }
        }
    }
}
