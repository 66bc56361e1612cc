/*
 * Holds the values of the share form as one plain object with public fields and no checks: the
 * personal or shop texts, the contact and identity details, and the photo URLs.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

/**
 * 分享页信息: shareType 1 is a personal share, 2 a shop share.
 */
public class SharePageInfo {
    public int shareType;
    public String remark;
    public String personalTitle;
    public String shopTitle;
    public String description;
    public String label;
    public String address;
    public String businessHours;
    public String contact;
    public String idNumber;
    public String phoneNumber;
    // URLs of the form's uploaded photos, filled in by SharePagePresenter before the submit
    public String headImageUrl;
    public String firstImageUrl;
    public String secondImageUrl;
    public String thirdImageUrl;
    public String extraImageUrl;
    public String backupImageUrl;
}
