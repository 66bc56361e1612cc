/*
 * Serializable shop profile with private fields behind getters and setters, most of them strings.
 * Each image is held twice, as a remote value and a local value, and isComplete and isEmpty count
 * an image as present when either value of the pair is non-empty. toJson writes the fields under
 * keys named like the fields, and fromJson reads the same keys back, building nested category and
 * brand objects through their own fromJson. Together they round-trip every field except wifiInfo.
 */
package com.melrara.wifimaster.Native.Struct;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import com.melrara.wifimaster.util.AppUtils;

/**
 * Java serialization also writes the nested shopCategory, shopSubCategory, brandInfo and wifiInfo
 * objects, so each non-null one must be of a Serializable type or writing throws
 * NotSerializableException.
 */
public class ShopInfo implements Serializable {
    /**
     * Remote image values. Each has a local counterpart below, and the validity checks accept
     * either value of a pair.
     */
    private String businessLicensePic;
    private String idCardFrontPic;
    private String idCardReversePic;
    private String headerPic;
    /**
     * Local image values, paired one to one with the remote fields above: businessLicensePic with
     * localBusinessLicensePic, and so on, with headerPic paired to localHeaderPic.
     */
    private String localBusinessLicensePic;
    private String localIdCardFrontPic;
    private String localIdCardReversePic;
    private String localHeaderPic;
    private String proxyNo;
    private String shopName;
    private String shopAddress;
    /**
     * Written by toJson and read by fromJson, but left out of isComplete and isEmpty.
     */
    private String shopDetailAddress;
    private BrandCategory shopCategory;
    private BrandCategory shopSubCategory;
    private String businessTimes;
    private String shopPhoneNumber;
    private String contactUser;
    private MerchantInfo brandInfo;
    /**
     * Coordinates are kept as strings and passed through toJson and fromJson unchanged, with no
     * numeric parsing here.
     */
    private String latitude;
    private String longitude;
    /**
     * Region ids are strings as well, and isComplete checks none of them.
     */
    private String provinceId;
    private String cityId;
    private String areaId;
    /**
     * Not part of toJson or fromJson, so it is lost when a ShopInfo goes through JSON. Only
     * setWifiInfo and Java serialization carry it.
     */
    private TWifiInfo wifiInfo;
    private int shopId;
    /**
     * A new instance starts at -1, but fromJson stores 0 when the status key is missing. A parsed
     * object therefore holds -1 only when the JSON itself says -1.
     */
    private int status = -1;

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

    public String getLocalBusinessLicensePic() {
        return localBusinessLicensePic;
    }

    public void setLocalBusinessLicensePic(String localBusinessLicensePic) {
        this.localBusinessLicensePic = localBusinessLicensePic;
    }

    public String getLocalIdCardFrontPic() {
        return localIdCardFrontPic;
    }

    public void setLocalIdCardFrontPic(String localIdCardFrontPic) {
        this.localIdCardFrontPic = localIdCardFrontPic;
    }

    public String getLocalIdCardReversePic() {
        return localIdCardReversePic;
    }

    public void setLocalIdCardReversePic(String localIdCardReversePic) {
        this.localIdCardReversePic = localIdCardReversePic;
    }

    public String getProxyNo() {
        return proxyNo;
    }

    public void setProxyNo(String proxyNo) {
        this.proxyNo = proxyNo;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    /**
     * No getter is declared for this value, so it leaves the object only through toJson.
     */
    public void setShopDetailAddress(String shopDetailAddress) {
        this.shopDetailAddress = shopDetailAddress;
    }

    public String getBusinessTimes() {
        return businessTimes;
    }

    public void setBusinessTimes(String businessTimes) {
        this.businessTimes = businessTimes;
    }

    public BrandCategory getShopCategory() {
        return shopCategory;
    }

    public void setShopCategory(BrandCategory shopCategory) {
        this.shopCategory = shopCategory;
    }

    public BrandCategory getShopSubCategory() {
        return shopSubCategory;
    }

    public void setShopSubCategory(BrandCategory shopSubCategory) {
        this.shopSubCategory = shopSubCategory;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public TWifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public void setWifiInfo(TWifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHeaderPic() {
        return headerPic;
    }

    public void setHeaderPic(String headerPic) {
        this.headerPic = headerPic;
    }

    public String getLocalHeaderPic() {
        return localHeaderPic;
    }

    public void setLocalHeaderPic(String localHeaderPic) {
        this.localHeaderPic = localHeaderPic;
    }

    public String getShopPhoneNumber() {
        return shopPhoneNumber;
    }

    public void setShopPhoneNumber(String shopPhoneNumber) {
        this.shopPhoneNumber = shopPhoneNumber;
    }

    public String getContactUser() {
        return contactUser;
    }

    public void setContactUser(String contactUser) {
        this.contactUser = contactUser;
    }

    public MerchantInfo getBrandInfo() {
        return brandInfo;
    }

    public void setBrandInfo(MerchantInfo brandInfo) {
        this.brandInfo = brandInfo;
    }

    /**
     * Returns true only when shop name and address are non-empty and each of the four image pairs
     * (business license, ID card front, ID card reverse, header) has at least one non-empty side.
     * Example: name, address and all remote images set, but headerPic and localHeaderPic both
     * empty, gives false. Other fields, such as phone, category or coordinates, are never checked.
     */
    public boolean isComplete() {
        if (TextUtils.isEmpty(shopName)) {
            return false;
        }

        if (TextUtils.isEmpty(shopAddress)) {
            return false;
        }

        // Either the local or the remote value satisfies the check; the check fails only when both
        // are empty.
        if (TextUtils.isEmpty(localBusinessLicensePic) && TextUtils.isEmpty(businessLicensePic)) {
            return false;
        }

        if (TextUtils.isEmpty(localIdCardFrontPic) && TextUtils.isEmpty(idCardFrontPic)) {
            return false;
        }

        if (TextUtils.isEmpty(localIdCardReversePic) && TextUtils.isEmpty(idCardReversePic)) {
            return false;
        }

        if (TextUtils.isEmpty(headerPic) && TextUtils.isEmpty(localHeaderPic)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when name, address and all four image pairs are empty, checking the same
     * six groups as isComplete. It is not the opposite of isComplete: with only shopName set, both
     * methods return false. A shop with just a phone number or a category filled in still counts
     * as empty, because those fields are ignored.
     */
    public boolean isEmpty() {
        if (!TextUtils.isEmpty(shopName)) {
            return false;
        }

        if (!TextUtils.isEmpty(shopAddress)) {
            return false;
        }

        // A pair counts as filled as soon as one side is non-empty.
        if (!TextUtils.isEmpty(localBusinessLicensePic) || !TextUtils.isEmpty(businessLicensePic)) {
            return false;
        }

        if (!TextUtils.isEmpty(localIdCardFrontPic) || !TextUtils.isEmpty(idCardFrontPic)) {
            return false;
        }

        if (!TextUtils.isEmpty(localIdCardReversePic) || !TextUtils.isEmpty(idCardReversePic)) {
            return false;
        }

        if (!TextUtils.isEmpty(headerPic) || !TextUtils.isEmpty(localHeaderPic)) {
            return false;
        }

        return true;
    }

    /**
     * Builds a new JSONObject through AppUtils.putValue, with one key per field named like the
     * field. The categories and brandInfo are written as their own toJson objects only when set.
     * shopId and status are always written as ints, so a fresh instance yields shopId 0 and status
     * -1. wifiInfo is not written.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        AppUtils.putValue(jsonObject, "businessLicensePic", businessLicensePic);
        AppUtils.putValue(jsonObject, "idCardFrontPic", idCardFrontPic);
        AppUtils.putValue(jsonObject, "idCardReversePic", idCardReversePic);
        AppUtils.putValue(jsonObject, "headerPic", headerPic);

        AppUtils.putValue(jsonObject, "localBusinessLicensePic", localBusinessLicensePic);
        AppUtils.putValue(jsonObject, "localIdCardFrontPic", localIdCardFrontPic);
        AppUtils.putValue(jsonObject, "localIdCardReversePic", localIdCardReversePic);
        AppUtils.putValue(jsonObject, "localHeaderPic", localHeaderPic);

        AppUtils.putValue(jsonObject, "proxyNo", proxyNo);
        AppUtils.putValue(jsonObject, "shopName", shopName);
        AppUtils.putValue(jsonObject, "shopAddress", shopAddress);
        AppUtils.putValue(jsonObject, "shopDetailAddress", shopDetailAddress);

        // The null checks avoid calling toJson on an unset category, which would throw
        // NullPointerException; the key is then left out.
        if (shopCategory != null) {
            AppUtils.putValue(jsonObject, "shopCategory", shopCategory.toJson());
        }

        if (shopSubCategory != null) {
            AppUtils.putValue(jsonObject, "shopSubCategory", shopSubCategory.toJson());
        }

        AppUtils.putValue(jsonObject, "businessTimes", businessTimes);
        AppUtils.putValue(jsonObject, "shopPhoneNumber", shopPhoneNumber);
        AppUtils.putValue(jsonObject, "contactUser", contactUser);

        if (brandInfo != null) {
            AppUtils.putValue(jsonObject, "brandInfo", brandInfo.toJson());
        }

        AppUtils.putValue(jsonObject, "latitude", latitude);
        AppUtils.putValue(jsonObject, "longitude", longitude);

        AppUtils.putValue(jsonObject, "provinceId", provinceId);
        AppUtils.putValue(jsonObject, "cityId", cityId);
        AppUtils.putValue(jsonObject, "areaId", areaId);
        AppUtils.putValue(jsonObject, "shopId", shopId);
        AppUtils.putValue(jsonObject, "status", status);

        return jsonObject;
    }

    /**
     * Fills the given instance, or a new one when shopInfo is null, and returns it. Strings come
     * from optString, which gives an empty string for a missing key, so parsed string fields are
     * not null. Nested objects are replaced only when their key holds a JSON object; otherwise a
     * passed-in instance keeps its earlier category, sub-category and brand. wifiInfo is never
     * touched.
     */
    public static ShopInfo fromJson(ShopInfo shopInfo, JSONObject jsonObject) {
        if (shopInfo == null) {
            shopInfo = new ShopInfo();
        }

        shopInfo.businessLicensePic = jsonObject.optString("businessLicensePic");
        shopInfo.idCardFrontPic = jsonObject.optString("idCardFrontPic");
        shopInfo.idCardReversePic = jsonObject.optString("idCardReversePic");
        shopInfo.headerPic = jsonObject.optString("headerPic");

        shopInfo.localBusinessLicensePic = jsonObject.optString("localBusinessLicensePic");
        shopInfo.localIdCardFrontPic = jsonObject.optString("localIdCardFrontPic");
        shopInfo.localIdCardReversePic = jsonObject.optString("localIdCardReversePic");
        shopInfo.localHeaderPic = jsonObject.optString("localHeaderPic");

        shopInfo.proxyNo = jsonObject.optString("proxyNo");
        shopInfo.shopName = jsonObject.optString("shopName");
        shopInfo.shopAddress = jsonObject.optString("shopAddress");
        shopInfo.shopDetailAddress = jsonObject.optString("shopDetailAddress");

        JSONObject categoryObject = jsonObject.optJSONObject("shopCategory");
        if (categoryObject != null) {
            shopInfo.shopCategory = BrandCategory.fromJson(null, categoryObject);
        }

        JSONObject subCategoryObject = jsonObject.optJSONObject("shopSubCategory");
        if (subCategoryObject != null) {
            shopInfo.shopSubCategory = BrandCategory.fromJson(null, subCategoryObject);
        }

        shopInfo.businessTimes = jsonObject.optString("businessTimes");
        shopInfo.shopPhoneNumber = jsonObject.optString("shopPhoneNumber");
        shopInfo.contactUser = jsonObject.optString("contactUser");

        JSONObject brandObject = jsonObject.optJSONObject("brandInfo");
        if (brandObject != null) {
            shopInfo.brandInfo = MerchantInfo.fromJson(null, brandObject);
        }

        shopInfo.latitude = jsonObject.optString("latitude");
        shopInfo.longitude = jsonObject.optString("longitude");

        shopInfo.provinceId = jsonObject.optString("provinceId");
        shopInfo.cityId = jsonObject.optString("cityId");
        shopInfo.areaId = jsonObject.optString("areaId");

        // optInt also coerces numeric strings, so a shopId given as "12" is read as 12. A missing
        // shopId or status becomes 0.
        shopInfo.shopId = jsonObject.optInt("shopId");
        shopInfo.status = jsonObject.optInt("status");

        return shopInfo;
    }
}
