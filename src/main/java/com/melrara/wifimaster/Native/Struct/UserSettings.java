package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

public class UserSettings implements Serializable {
    public static int STATUS_UNKNOWN = -1;
    public static int STATUS_NONE = 0;
    public static int STATUS_PENDING = 1;
    public static int STATUS_APPROVED = 2;
    public static int STATUS_REJECTED = 3;

    public String reason;
    public String apId;
    public String imgUrl;
    public String store;
    /**
     * Starts at STATUS_NONE, not STATUS_UNKNOWN, so a new instance never reads as unset.
     */
    public int status = STATUS_NONE;
}
