// Stand-in for the bluefay framework's application base (com.bluefay.msg.MsgApplication): it keeps the
// application context for code that has no Context at hand. Only the members the project calls.
package com.bluefay.msg;

import android.app.Application;
import android.content.Context;

public class MsgApplication extends Application {

    private static Context sAppContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sAppContext = this;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
