/*
 * Builds the ad console's URLs from one host string. host is read once when the class loads, and
 * every host-plus-path constant is built from it at that time, so later changes to the property
 * have no effect. Paths starting with "/index.html#" are hash routes inside the console page, and
 * the callers must add the host to them themselves. getUrl adds the Android client marker to any
 * URL.
 */
package com.melrara.wifimaster.Ad;

import com.melrara.wifimaster.Base.AppConstants;

/**
 * app参数配置
 */
public class Config {

    // the ad console's site: the setting "wifimaster.adhost" (a system property), the back end by default
    public static final String host = System.getProperty("wifimaster.adhost", AppConstants.getWebHost());

    /**
     * path and initPath have the same value.
     */
    public static final String path = "/index.html#";

    public static final String initPath = "/index.html#";

    public static final String dataPath = "/index.html#/lba/report";

    public static final String shopPath = "/index.html#/lba/page/list";

    public static final String myPath = "/index.html#/lba/my";

    public static final String managePath = "/index.html#/lba/idea/list";

    //升级路径
    public static final String updatePath = "https://www.adportal.example/data/update/index";
    /**
     * These statistics URLs are absolute and do not depend on host.
     */
    public static final String statApkUrl = "https://www.adportal.example/data/log/send";
    public static final String statApkUseUrl = "https://www.adportal.example/data/log/apk-use";

    //广告app
    public static final String initUrl = host + initPath;

    /**
     * Like initUrl, these are fixed once host has been resolved when the class loads.
     */
    public static final String dataUrl = host + dataPath;

    public static final String shopUrl = host + shopPath;

    public static final String myUrl = host + myPath;

    public static final String manageUrl = host + managePath;

    public static final String crashUrl = host + "/data/crash/send";

    public static final String channel_id = "";

    public static final String[] hostArr = {"203.0.113.10", "m.netspot.example", "www.adportal.example"};

    public static final String updateCheckPath = host + "/data/update/check";

    public static final String uploadPath = host + "/data/image/upload";

    /**
     * A relative route, unlike the host-prefixed data endpoints around it.
     */
    public static final String loginPath = "/index.html#/lba/login";

    public static final String leafletPath = "/index.html#/lba/leaflet";

    //生成签名
    public static final String buildSign = host + "/data/order/build-sign";
    //返回路径
    public static final String payReturnPath = "/index.html#/lba/order/return";
    //添加充值记录
    public static final String addPayRecord = host + "/data/order/add";
    //支付成功后更新记录
    public static final String updatePayRecord = host + "/data/order/update";
    //微信支付统一下单
    public static final String addwxPayRecord = host + "/data/wechat/unified-order";
    //我的订单列表
    public static final String orderListPath = "/index.html#/lba/order/list";

    //平台
    public static final String appPlatform = "b";

    /**
     * Adds _k=android unless "_k=" already occurs anywhere in the URL. "a?x=1" becomes
     * "a?x=1&_k=android", "a" becomes "a?_k=android", and "a?_k=ios" is left unchanged. url must
     * not be null.
     */
    public static String getUrl(String url) {
        if (!url.contains("_k=")) {
            if (url.contains("?")) {
                url = url + "&_k=android";
            } else {
                url = url + "?_k=android";
            }
        }
        return url;
    }

}
