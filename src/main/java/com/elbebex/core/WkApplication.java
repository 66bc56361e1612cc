package com.elbebex.core;

import android.os.Message;

import com.bluefay.msg.MessageHandler;
import com.bluefay.msg.MsgApplication;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application base: it holds the one WkServer (the session and keys the requests are signed
 * with) and the in-app message bus, which hands each dispatched message to the handlers registered for
 * its id.
 */
public class WkApplication extends MsgApplication {

    private static WkServer sServer;
    private static final CopyOnWriteArrayList<MessageHandler> sListeners = new CopyOnWriteArrayList<>();

    public static synchronized WkServer getServer() {
        if (sServer == null) {
            sServer = new WkServer();
        }
        return sServer;
    }

    public static void addListener(MessageHandler handler) {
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
                handler.sendMessage(Message.obtain(msg));
            }
        }
    }
}
