// Stand-in for the bluefay framework's device helper (com.bluefay.a.c): reads device facts from the platform.
package com.bluefay.a;

import android.content.Context;
import android.telephony.TelephonyManager;

public class c {

    /** the SIM's serial number, or "" when there is none or the app may not read it */
    public static String getSimSerialNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String serial = manager == null ? null : manager.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
