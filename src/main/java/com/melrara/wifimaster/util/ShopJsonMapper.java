/*
 * Maps server JSON onto ShopInfo and MerchantInfo objects and completes a shop from the merchant
 * held by CategoryCache. applyShopJson reads shop fields from the top level of a response.
 * parseShopInfo reads a nested "shopInfo" object and then lets a full "brandInfo" object, parsed
 * by parseBrandInfo, replace any brand built from a bare id. A category and its sub-category are
 * linked parent to child only when both id and name are non-empty. A brand id that is empty or "0"
 * counts as no brand here, in fillFromCurrentShop and in hasBrandId.
 */
package com.melrara.wifimaster.util;

import android.text.TextUtils;

import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.MerchantInfo;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopJsonMapper {
    /**
     * Null or empty JSON leaves shopInfo untouched; otherwise every listed key is written, and
     * because optString returns "" for an absent key, missing keys overwrite earlier values with
     * "".
     */
    public static void applyShopJson(JSONObject info, ShopInfo shopInfo) {
        if (shopInfo == null) {
            return;
        }

        if (info == null || info.length() == 0) {
            return;
        }

        String businessLicensePic = info.optString("businessLicensePic");
        String shopName = info.optString("shopName");
        String idcardReverse = info.optString("idcardReverse");
        String idcardFront = info.optString("idcardFront");
        // This reads "shopAddress", while parseShopInfo reads "geoAddress" for the same setter.
        String geoAddress = info.optString("shopAddress");
        String provinceId = info.optString("provinceId");
        String cityId = info.optString("cityId");
        String areaId = info.optString("areaId");
        String invitationCode = info.optString("proxyNo");
        String lng = info.optString("shopLongitude");
        String lat = info.optString("shopLatitude");
        String logo = info.optString("shopImagePath");
        String categoryId = info.optString("serviceType");
        String categoryName = info.optString("serviceTypeName");
        String subCategoryId = info.optString("serviceSubType");
        String subCategoryName = info.optString("serviceSubTypeName");
        String shopTel = info.optString("shopTel");
        String openTime = info.optString("openTime");
        String brandId = info.optString("brandId");

        shopInfo.setBusinessLicensePic(businessLicensePic);
        shopInfo.setIdCardReversePic(idcardReverse);
        shopInfo.setIdCardFrontPic(idcardFront);
        shopInfo.setHeaderPic(logo);
        shopInfo.setShopName(shopName);
        shopInfo.setShopAddress(geoAddress);
        shopInfo.setProvinceId(provinceId);
        shopInfo.setCityId(cityId);
        shopInfo.setAreaId(areaId);
        shopInfo.setProxyNo(invitationCode);
        shopInfo.setLongitude(lng);
        shopInfo.setLatitude(lat);

        // Categories need both id and name; a half-filled pair leaves whatever category shopInfo
        // already had.
        if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName)) {
            BrandCategory category = new BrandCategory();
            category.setCategoryId(categoryId);
            category.setCategoryName(categoryName);
            shopInfo.setShopCategory(category);
        }

        if (!TextUtils.isEmpty(subCategoryId) && !TextUtils.isEmpty(subCategoryName)) {
            BrandCategory subCategory = new BrandCategory();
            subCategory.setCategoryId(subCategoryId);
            subCategory.setCategoryName(subCategoryName);
            // The parent is whatever category shopInfo holds at this point, which may come from
            // this JSON or from an earlier value when this JSON had none.
            if (shopInfo.getShopCategory() != null) {
                subCategory.setParent(shopInfo.getShopCategory());
            }
            shopInfo.setShopSubCategory(subCategory);
        }

        shopInfo.setShopPhoneNumber(shopTel);
        shopInfo.setBusinessTimes(openTime);

        // A brand id of "0" means no brand, so no MerchantInfo is created and any existing brand
        // is kept.
        if (!TextUtils.isEmpty(brandId) && !TextUtils.equals(brandId, "0")) {
            MerchantInfo merchantInfo = new MerchantInfo();
            merchantInfo.setId(brandId);
            shopInfo.setBrandInfo(merchantInfo);
        }

        JSONArray hotPotsJsonArray = info.optJSONArray("hotPots");
        // Only the first hotspot in the array is used; the others are ignored.
        if (hotPotsJsonArray != null && hotPotsJsonArray.length() != 0) {
            JSONObject data = hotPotsJsonArray.optJSONObject(0);
            String bssid = data.optString("bssid");
            String ssid = data.optString("ssid");
            TWifiInfo hotspot = new TWifiInfo();
            hotspot.ssid = ssid;
            hotspot.bssid = bssid;
            shopInfo.setWifiInfo(hotspot);
        }
    }

    /**
     * With null or empty JSON the given info is returned as is, which may be null; otherwise a
     * null info is replaced by a new ShopInfo, and that object is returned.
     */
    public static ShopInfo parseShopInfo(JSONObject jsonObject, ShopInfo info) {
        if (jsonObject == null || jsonObject.length() == 0) {
            return info;
        }

        if (info == null) {
            info = new ShopInfo();
        }

        // Shop fields are read from the nested "shopInfo" object, unlike applyShopJson, which
        // reads them from the top level. Without that object they come back as "".
        JSONObject shopInfo = jsonObject.optJSONObject("shopInfo");
        if (shopInfo == null) {
            shopInfo = new JSONObject();
        }

        String shopName = shopInfo.optString("shopName");
        info.setShopName(shopName);
        String shopAddress = shopInfo.optString("geoAddress");
        info.setShopAddress(shopAddress);
        String provinceId = shopInfo.optString("provinceId");
        info.setProvinceId(provinceId);
        String cityId = shopInfo.optString("cityId");
        info.setCityId(cityId);
        String areaId = shopInfo.optString("areaId");
        info.setAreaId(areaId);

        String shopTel = shopInfo.optString("shopTel");
        info.setShopPhoneNumber(shopTel);
        String contacts = shopInfo.optString("linkMan");
        info.setContactUser(contacts);
        String businessHours = shopInfo.optString("openTime");
        info.setBusinessTimes(businessHours);

        String brandId = shopInfo.optString("brandId");
        if (!TextUtils.isEmpty(brandId) && !TextUtils.equals(brandId, "0")) {
            MerchantInfo brandInfo = new MerchantInfo();
            brandInfo.setId(brandId);
            info.setBrandInfo(brandInfo);
        }

        // Runs after the brandId step, so a non-empty "brandInfo" object replaces the id-only
        // MerchantInfo set just above.
        JSONObject brandInfoObj = jsonObject.optJSONObject("brandInfo");
        if (brandInfoObj != null && brandInfoObj.length() > 0) {
            MerchantInfo brandInfo = parseBrandInfo(null, brandInfoObj);
            info.setBrandInfo(brandInfo);
        }

        return info;
    }

    /**
     * brandInfoObj must be non-null because it is read without a check; a null merchantInfo gets a
     * new instance, and the filled object is returned.
     */
    public static MerchantInfo parseBrandInfo(MerchantInfo merchantInfo, JSONObject brandInfoObj) {
        if (merchantInfo == null) {
            merchantInfo = new MerchantInfo();
        }

        String businessLicensePic = brandInfoObj.optString("businessLicensePic");
        merchantInfo.setBusinessLicensePic(businessLicensePic);
        String idcardFront = brandInfoObj.optString("idcardFront");
        merchantInfo.setIdCardFrontPic(idcardFront);
        String idcardReverse = brandInfoObj.optString("idcardReverse");
        merchantInfo.setIdCardReversePic(idcardReverse);
        String brandHeadPic = brandInfoObj.optString("brandHeadPic");
        merchantInfo.setBrandHeadPic(brandHeadPic);
        String brandName = brandInfoObj.optString("brandName");
        merchantInfo.setBrandName(brandName);
        String linkTel = brandInfoObj.optString("linkTel");
        merchantInfo.setPhoneNumber(linkTel);
        String linkMan = brandInfoObj.optString("linkMan");
        merchantInfo.setContactUserName(linkMan);
        String corpCompanyName = brandInfoObj.optString("corpCompanyName");
        merchantInfo.setCorpCompanyName(corpCompanyName);

        String categoryId = brandInfoObj.optString("serviceType");
        String categoryName = brandInfoObj.optString("serviceTypeName");
        // Brand JSON uses "subServiceType" and "subServiceTypeName", while shop JSON uses
        // "serviceSubType".
        String subCategoryId = brandInfoObj.optString("subServiceType");
        String subCategoryName = brandInfoObj.optString("subServiceTypeName");

        if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName)) {
            BrandCategory category = new BrandCategory();
            category.setCategoryId(categoryId);
            category.setCategoryName(categoryName);
            merchantInfo.setBrandCategory(category);
        }

        if (!TextUtils.isEmpty(subCategoryId) && !TextUtils.isEmpty(subCategoryName)) {
            BrandCategory subCategory = new BrandCategory();
            subCategory.setCategoryId(subCategoryId);
            subCategory.setCategoryName(subCategoryName);
            if (merchantInfo.getBrandCategory() != null) {
                subCategory.setParent(merchantInfo.getBrandCategory());
            }
            merchantInfo.setBrandSubCategory(subCategory);
        }

        String reviewFailReason = brandInfoObj.optString("reviewFailReason");
        merchantInfo.setReviewFailReason(reviewFailReason);

        String uhid = brandInfoObj.optString("uhid");
        merchantInfo.setUhid(uhid);

        String brandId = brandInfoObj.optString("id");
        merchantInfo.setId(brandId);

        // optInt gives 0 when the key is missing or not numeric, so 0 cannot be told apart from an
        // absent state.
        int state = brandInfoObj.optInt("state");
        merchantInfo.setState(state);
        int reviewState = brandInfoObj.optInt("reviewState");
        merchantInfo.setReviewState(reviewState);

        String brandNo = brandInfoObj.optString("brandNo");
        merchantInfo.setBrandNo(brandNo);

        String operator = brandInfoObj.optString("operator");
        merchantInfo.setOperator(operator);

        return merchantInfo;
    }

    /**
     * Fills only the pictures and categories that are empty or null from the current shop's
     * merchant, so values already set are kept; nothing happens when there is no current shop or
     * it has no merchant.
     */
    public static void fillFromCurrentShop(ShopInfo shopInfo) {
        if (shopInfo == null)
            return;
        ShopInfo currentShop = CategoryCache.getCurrentShop();
        if(currentShop == null)
            return;
        MerchantInfo currentMerchant = currentShop.getBrandInfo();
        if (currentMerchant == null)
            return;
        if (TextUtils.isEmpty(shopInfo.getHeaderPic())) {
            shopInfo.setHeaderPic(currentMerchant.getBrandHeadPic());
        }
        if (TextUtils.isEmpty(shopInfo.getIdCardFrontPic())) {
            shopInfo.setIdCardFrontPic(currentMerchant.getIdCardFrontPic());
        }
        if (TextUtils.isEmpty(shopInfo.getIdCardReversePic())) {
            shopInfo.setIdCardReversePic(currentMerchant.getIdCardReversePic());
        }
        if (TextUtils.isEmpty(shopInfo.getBusinessLicensePic())) {
            shopInfo.setBusinessLicensePic(currentMerchant.getBusinessLicensePic());
        }
        if (shopInfo.getShopCategory() == null) {
            shopInfo.setShopCategory(currentMerchant.getBrandCategory());
        }
        if (shopInfo.getShopSubCategory() == null) {
            shopInfo.setShopSubCategory(currentMerchant.getBrandSubCategory());
        }

        MerchantInfo shopBrandInfo = shopInfo.getBrandInfo();
        // The current merchant is used when the shop has no real brand, or when the ids match. For
        // example, a shop with brand "0" or brand "12" takes current merchant "12", but a shop
        // with brand "7" keeps its own.
        if (shopBrandInfo == null || TextUtils.isEmpty(shopBrandInfo.getId())
                || TextUtils.equals(shopBrandInfo.getId(), "0")) {
            shopInfo.setBrandInfo(currentMerchant);
        } else {
            if (TextUtils.equals(shopBrandInfo.getId(), currentMerchant.getId())) {
                shopInfo.setBrandInfo(currentMerchant);
            }
        }
    }

    /**
     * True only when brand info exists and its id is neither empty nor "0", the same test used for
     * brands above.
     */
    public static boolean hasBrandId(ShopInfo shopInfo) {
        if (shopInfo == null || shopInfo.getBrandInfo() == null
                || TextUtils.isEmpty(shopInfo.getBrandInfo().getId())
                || TextUtils.equals(shopInfo.getBrandInfo().getId(), "0")) {
            return false;
        }

        return true;
    }

    public static String wrapImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // Only URLs marked with isEncode=1 and not already wrapped are changed: the whole original
        // URL is URL-encoded in UTF-8 and appended to the image service prefix. Any other URL is
        // returned as it came.
        if (url.contains("isEncode=1")) {
            if (!url.contains("https://images.example/api/fastdfs/img.do?url=")) {
                try {
                    url = "https://images.example/api/fastdfs/img.do?url="
                            + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    url = "https://images.example/api/fastdfs/img.do?url=" + url;
                } catch (Throwable e) {
                    // ignore
                }
            }
        }

        return url;
    }
}
