/*
 * Holds a user's profile and account values and formats gender and phone number for display.
 */
package com.melrara.wifimaster.Native.Struct;

/**
 * 用户数据模型
 */
public class UserProfile {
    public String uhid = "-1";
    public String nickname;
    public String avatarUrl;
    public int level;
    // 用户性别 1：男 2：女
    public int gender;
    // 电话号码
    public String phoneNumber;
    public int msgUnreadCount;
    public String userToken;
    public String pointMarketUrl;
    public int hostType;
    public int expTotal;
    public int point;
    public boolean checkedIn;
    public int nextLevelExp;
    public int expBonus;
    public int checkInPriLevel;
    public int curLevelExp;
    public int coin;
    public int cashPriLevel;
    public int pointPriLevel;

    /**
     * Any gender value other than 1 or 2, including the default 0, gives the not-set text.
     */
    public String getGenderText() {
        if (gender == 1) {
            return "男";
        } else if (gender == 2) {
            return "女";
        }
        return "未设置";
    }

    /**
     * An 11-character number keeps its first 3 and last 4 characters, so 12345678901 becomes
     * 123****8901. Other non-empty lengths are returned unmasked, and null or empty gives an empty
     * string.
     */
    public String getMaskedPhone() {
        if (phoneNumber != null && phoneNumber.length() > 0) {
            if (phoneNumber.length() == 11) {
                return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, 11);
            } else {
                return phoneNumber;
            }
        } else {
            return "";
        }
    }
}
