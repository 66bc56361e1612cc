/*
 * A plain data record of one scanned network and its owner's details; ownerStatus takes the four
 * codes listed at its field.
 */
package com.melrara.wifimaster.Native.Struct;

/**
 * 扫描到的热点及其主人信息
 */
public class ApOwnerRecord {
    public String ssid;
    public String bssid;
    public String capabilities;
    public String masterNickName;
    public String nickName;
    public String phone;
    public String extra;
    public String uhid;
    public String apRef;
    public int level;
    public int security;
    // 1 开放或审核中, 2 已认证, 3 未认证, 4 加密热点
    public int ownerStatus;
}
