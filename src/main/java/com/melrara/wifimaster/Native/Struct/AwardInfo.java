/*
 * Plain data for one award: type takes the TYPE_ constants and status the STATUS_ constants below,
 * though both fields accept any int.
 */
package com.melrara.wifimaster.Native.Struct;

/**
 * 奖励信息: id is the award's level, the value the server takes to claim it.
 */
public class AwardInfo {
    public static final int TYPE_CASH = 0;
    public static final int TYPE_POINTS = 1;
    public static final int TYPE_DAY_POINTS = 2;

    public static final int STATUS_CLAIMABLE = 0;
    public static final int STATUS_CLAIMED = 1;
    public static final int STATUS_EXPIRED = 2;

    public int id;
    public int type;
    public int amount;
    public int status;
    public String title;
    public String description;
    /** the page the award opens ("我的奖励") */
    public String url;
}
