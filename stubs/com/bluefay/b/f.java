// Stand-in for the bluefay framework's short-named logger (com.bluefay.b.f): a() logs at debug level,
// c() logs an error; both write to the Android log.
package com.bluefay.b;

import com.bluefay.log.Logger;

public class f {

    public static void a(String msg, Object... args) {
        Logger.debug(msg, args);
    }

    public static void a(Throwable e) {
        Logger.error(e);
    }

    public static void c(String msg) {
        Logger.error(msg);
    }
}
