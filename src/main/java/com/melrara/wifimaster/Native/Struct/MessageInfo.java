/*
 * Plain data for one message: sender, content, time and a read flag, plus two free-form extra
 * strings.
 */
package com.melrara.wifimaster.Native.Struct;

/**
 * 消息
 */
public class MessageInfo {
    public String id;
    public String userId;
    public String userName;
    public String userHead;
    public String time;
    public String content;
    public String phone;
    public String deviceType;
    public int storeType;
    public boolean read;
    public int type;
    public String extraInfo;
    public String extraData;
}
