package com.melrara.wifimaster.amap.parser;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.amap.api.BaseApiClient;

public class MapApiClient extends BaseApiClient {

    /**
     * POI周边搜索
     *
     * @param key      关键词
     * @param poi      搜索中心
     * @param page     分页参数，第几页
     * @param callback 回调
     */
    public void searchNearby(String key, LocationInfo poi, int page, Callback callback) {
        HttpRequestTask task = HttpRequestTask.createPoiSearch(key, poi,
                5000, page, 20, wrapCallback(callback));
        execute(task);
    }


    /**
     * 城市内搜索
     *
     * @param key      关键词
     * @param poi      搜索中心
     * @param city     城市
     * @param page     分页参数，第几页
     * @param callback 回调
     */
    public void searchNearbyInCity(String key, LocationInfo poi, String city, int page, Callback callback) {
        HttpRequestTask task = HttpRequestTask.createPoiSearchInCity(key, poi, city,
                50000, page, 20, wrapCallback(callback));
        execute(task);
    }

    /**
     * 根据坐标逆地址编码获取地址
     *
     * @param l        坐标点位置
     * @param callback 回调
     */
    public void reverseGeocode(LocationInfo l, Callback callback) {
        HttpRequestTask task = HttpRequestTask.createRegeocode(l, wrapCallback(callback));
        execute(task);
    }

    /**
     * 根据地址获取坐标点
     *
     * @param address  地址
     * @param callback 回调
     */
    public void geocode(String address, Callback callback) {
        HttpRequestTask task = HttpRequestTask.createGeocode(address, wrapCallback(callback));
        execute(task);
    }

}
