// Stand-in for the bluefay framework's message handler (com.bluefay.msg.MessageHandler): a Handler on the
// main thread that names the app message ids it takes; WkApplication.dispatch delivers those to it.
package com.bluefay.msg;

import android.os.Handler;
import android.os.Looper;

public class MessageHandler extends Handler {

    private final int[] mIds;

    public MessageHandler(int[] ids) {
        super(Looper.getMainLooper());
        mIds = ids;
    }

    public boolean accepts(int what) {
        if (mIds != null) {
            for (int id : mIds) {
                if (id == what) {
                    return true;
                }
            }
        }
        return false;
    }
}
