/*
 * Plain data for one visitor: identity, contact, source, visit time, comment, star count and
 * number of visit days.
 */
package com.melrara.wifimaster.Native.Struct;

/**
 * 访客信息
 */
public class VisitorInfo {
    public String nickName;
    public String userId;
    public String dhid;
    public String headUrl;
    public String phone;
    public String source;
    public String time;
    public String comment;
    public int starCount;
    public int type;
    public int visitDays;
}
