package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

public class UserSettings implements Serializable {
    public static int VALUE_UNSET = -1;
    public static int VALUE_ZERO = 0;
    public static int VALUE_ONE = 1;
    public static int VALUE_TWO = 2;
    public static int VALUE_THREE = 3;

    public String primaryText;
    public String secondaryText;
    public String tertiaryText;
    public String extraText;
    /**
     * Starts at VALUE_ZERO, not VALUE_UNSET, so a new instance never reads as unset.
     */
    public int kind = VALUE_ZERO;
}
