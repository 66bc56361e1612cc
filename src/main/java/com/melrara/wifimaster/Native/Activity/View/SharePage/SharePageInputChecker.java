/*
 * Validates the password typed on the share page: check() returns whether it passes and, on
 * failure, leaves a reason for getErrorMessage() to return. The constructor takes a context, a
 * checked flag and six image paths as well, but check() consults only the password, so call
 * check() first and read the message only after it returns false.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.content.Context;
import android.text.TextUtils;

public class SharePageInputChecker {
    private String errorMessage;
    private String password;
    private boolean checked;
    private String firstImagePath;
    private String thirdImagePath;
    private String secondImagePath;
    private String headImagePath;
    private String extraImagePath;
    private Context context;
    private String backupImagePath;

    SharePageInputChecker(Context context, String password, boolean checked, String firstImagePath,
                          String secondImagePath, String thirdImagePath, String headImagePath,
                          String extraImagePath, String backupImagePath) {
        this.password = password;
        this.checked = checked;
        this.firstImagePath = firstImagePath;
        this.thirdImagePath = thirdImagePath;
        this.secondImagePath = secondImagePath;
        this.headImagePath = headImagePath;
        this.extraImagePath = extraImagePath;
        this.context = context;
        this.backupImagePath = backupImagePath;
    }

    // password must be 8 to 63 characters long
    boolean check() {
        // TextUtils.isEmpty treats null and "" alike, so both get the prompt message rather than
        // the length message.
        if (TextUtils.isEmpty(password)) {
            errorMessage = "\u8bf7\u5148\u8f93\u5165\u5bc6\u7801";
        } else {
            // Both bounds are inclusive: lengths 8 and 63 pass, 7 and 64 fail, and length() counts
            // UTF-16 chars, not bytes.
            if (password.length() >= 8 && password.length() <= 63) {
                return true;
            }
            errorMessage = "WiFi\u5bc6\u7801\u6700\u5c11\u4e3a8\u4f4d,\u6700\u957f\u4e3a63\u4f4d";
        }
        return false;
    }

    /**
     * Null until check() has failed once; a later successful check does not clear an earlier
     * message.
     */
    String getErrorMessage() {
        return errorMessage;
    }
}
