/*
 * Holds a merchant application record: document photos, brand and contact details, review and
 * state codes, and two BrandCategory values. toJson and fromJson use the same key names. The two
 * categories are nested through BrandCategory's own JSON methods, so each category is carried with
 * its parent chain and children. Several fields have setters but no getter and are reached only
 * through JSON.
 */
package com.melrara.wifimaster.Native.Struct;

import java.io.Serializable;

import com.melrara.wifimaster.util.AppUtils;

import org.json.JSONObject;

/**
 * 商家信息
 */
public class MerchantInfo implements Serializable {
    // 营业执照照片
    private String businessLicensePic;
    // 身份证正面
    private String idCardFrontPic;
    // 身份证反面
    private String idCardReversePic;
    // 品牌头像
    private String brandHeadPic;
    // 品牌名称
    private String brandName;
    // 联系人手机
    private String phoneNumber;
    // 联系人姓名
    private String contactUserName;
    // 企业名称
    private String corpCompanyName;
    // 审核失败原因
    private String reviewFailReason;
    // 用户uid
    private String uhid;
    // 商家ID
    private String id;
    // 状态
    private int state;
    // 审核状态
    private int reviewState;
    // 品牌id
    private String brandNo;
    // 运营人员
    private String operator;
    // 品牌类别
    private BrandCategory brandCategory;
    // 品牌二级分类
    private BrandCategory brandSubCategory;

    public String getBusinessLicensePic() {
        return businessLicensePic;
    }

    public void setBusinessLicensePic(String businessLicensePic) {
        this.businessLicensePic = businessLicensePic;
    }

    public String getIdCardFrontPic() {
        return idCardFrontPic;
    }

    public void setIdCardFrontPic(String idCardFrontPic) {
        this.idCardFrontPic = idCardFrontPic;
    }

    public String getIdCardReversePic() {
        return idCardReversePic;
    }

    public void setIdCardReversePic(String idCardReversePic) {
        this.idCardReversePic = idCardReversePic;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandHeadPic() {
        return brandHeadPic;
    }

    public void setBrandHeadPic(String brandHeadPic) {
        this.brandHeadPic = brandHeadPic;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setContactUserName(String contactUserName) {
        this.contactUserName = contactUserName;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setCorpCompanyName(String corpCompanyName) {
        this.corpCompanyName = corpCompanyName;
    }

    public void setReviewFailReason(String reviewFailReason) {
        this.reviewFailReason = reviewFailReason;
    }

    public void setUhid(String uhid) {
        this.uhid = uhid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setReviewState(int reviewState) {
        this.reviewState = reviewState;
    }

    public void setBrandNo(String brandNo) {
        this.brandNo = brandNo;
    }

    public void setBrandCategory(BrandCategory brandCategory) {
        this.brandCategory = brandCategory;
    }

    public BrandCategory getBrandCategory() {
        return brandCategory;
    }

    public void setBrandSubCategory(BrandCategory brandSubCategory) {
        this.brandSubCategory = brandSubCategory;
    }

    public BrandCategory getBrandSubCategory() {
        return brandSubCategory;
    }

    /**
     * Strings are passed to AppUtils.putValue as they are, so how a null field is written depends
     * on that helper; the two category keys are added only when set.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        AppUtils.putValue(json, "businessLicensePic", businessLicensePic);
        AppUtils.putValue(json, "idCardFrontPic", idCardFrontPic);
        AppUtils.putValue(json, "idCardReversePic", idCardReversePic);
        AppUtils.putValue(json, "brandHeadPic", brandHeadPic);
        AppUtils.putValue(json, "brandName", brandName);
        AppUtils.putValue(json, "phoneNumber", phoneNumber);
        AppUtils.putValue(json, "contactUserName", contactUserName);
        AppUtils.putValue(json, "operator", operator);
        AppUtils.putValue(json, "corpCompanyName", corpCompanyName);
        if (brandCategory != null) {
            // BrandCategory.toJson also writes the category's parents and children, so this key
            // can hold a nested tree rather than a flat id and name.
            AppUtils.putValue(json, "brandCategory", brandCategory.toJson());
        }
        if (brandSubCategory != null) {
            AppUtils.putValue(json, "brandSubCategory", brandSubCategory.toJson());
        }
        AppUtils.putValue(json, "reviewFailReason", reviewFailReason);
        AppUtils.putValue(json, "uhid", uhid);
        AppUtils.putValue(json, "id", id);
        // state and reviewState are primitive ints and are written even when they are 0.
        AppUtils.putValue(json, "state", state);
        AppUtils.putValue(json, "reviewState", reviewState);
        AppUtils.putValue(json, "brandNo", brandNo);
        AppUtils.putValue(json, "operator", operator);
        return json;
    }

    /**
     * Reuses the given instance or makes a new one, and overwrites every plain field. json must
     * not be null, since the first optString call would throw a NullPointerException. Missing
     * string keys read as empty strings and missing ints as 0, so after reading none of the plain
     * string fields is null.
     */
    public static MerchantInfo fromJson(MerchantInfo mInfo, JSONObject json) {
        if (mInfo == null) {
            mInfo = new MerchantInfo();
        }

        mInfo.businessLicensePic = json.optString("businessLicensePic");
        mInfo.idCardFrontPic = json.optString("idCardFrontPic");
        mInfo.idCardReversePic = json.optString("idCardReversePic");
        mInfo.brandHeadPic = json.optString("brandHeadPic");
        mInfo.brandName = json.optString("brandName");
        mInfo.phoneNumber = json.optString("phoneNumber");
        mInfo.contactUserName = json.optString("contactUserName");
        mInfo.corpCompanyName = json.optString("corpCompanyName");
        // The categories are replaced only when the json holds an object under their key, so a
        // reused instance otherwise keeps its old categories.
        JSONObject brand = json.optJSONObject("brandCategory");
        if (brand != null) {
            // Passing null makes BrandCategory.fromJson build a fresh category rather than reuse
            // the current one.
            mInfo.brandCategory = BrandCategory.fromJson(null, brand);
        }
        JSONObject subBrand = json.optJSONObject("brandSubCategory");
        if (subBrand != null) {
            mInfo.brandSubCategory = BrandCategory.fromJson(null, subBrand);
        }
        mInfo.reviewFailReason = json.optString("reviewFailReason");
        mInfo.uhid = json.optString("uhid");
        mInfo.id = json.optString("id");
        // A missing or non-numeric value reads as 0.
        mInfo.state = json.optInt("state");
        mInfo.reviewState = json.optInt("reviewState");
        mInfo.brandNo = json.optString("brandNo");
        mInfo.operator = json.optString("operator");
        return mInfo;
    }
}
