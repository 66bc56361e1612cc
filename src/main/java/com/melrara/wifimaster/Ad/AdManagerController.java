/*
 * Keeps the state the ad browser needs and makes the decisions AdManagerActivity hands over: the
 * start URL, the last page cookie and an optional custom upload target. It decides which links
 * open outside the WebView and which resource requests are served from assets. Js2JavaBridge calls
 * the upload and GPS entry points. The custom upload entry points set uploadImageURL and then open
 * the picker; the picker's result comes back through onTakeImageSuccess or onTakeImageFailure, and
 * both clear it. Uploads run on a ThreadUtils worker, and their result goes back to the activity
 * on the UI thread.
 */
package com.melrara.wifimaster.Ad;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.melrara.wifimaster.Ad.biz.AdFileUploadService;
import com.melrara.wifimaster.Ad.biz.AdResponse;
import com.melrara.wifimaster.Ad.biz.impl.AdFileUploadServiceImpl;
import com.melrara.wifimaster.Native.data.location.LocationCallback;
import com.melrara.wifimaster.Native.data.location.LocationHelper;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;

public class AdManagerController {

    /**
     * Set by the activity after each page finishes loading, and read when an upload starts.
     */
    private String cookie;

    /**
     * Null unless customUploadCamera or customUploadGallery set it; it is cleared after every
     * upload result or failure.
     */
    private String uploadImageURL;

    private String url;

    /**
     * Every UI change goes through this activity.
     */
    private AdManagerActivity view;

    private AdFileUploadService fileUploadService;

    public AdManagerController(AdManagerActivity view) {
        this.view = view;

        // Built with the application context rather than the activity.
        fileUploadService = new AdFileUploadServiceImpl(view.getApplicationContext());
    }

    public void setup(String url) {
        this.url = url;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public boolean hookClickUrl(String url) {
        // Matching is case-insensitive, so "TEL:123" is also opened externally. Returning true
        // tells the caller not to load the URL.
        if (url.toLowerCase().startsWith("tel:") || url.toLowerCase().startsWith("wkb:")) {
            view.gotoActivity(Uri.parse(url));
            return true;
        }

        return false;
    }

    public WebResourceResponse hookLoadingResources(String url) {
        // Substring matches, so a URL with a query string after the file name is still served from
        // assets. Any other URL returns null and loads normally.
        if (url.contains("/dep/echarts.min.js")) {
            return getChartJsLocally();
        } else if (url.contains("favicon.ico")){
            return getFaviconLocally();
        }
        return null;
    }

    public void setTitle(String title) {
        // Empty titles are ignored, so the current toolbar title stays.
        if (!TextUtils.isEmpty(title)) {
            view.setTitle(title);
        }
    }

    public void onTakeImageSuccess(final String uploadPath, final Parcelable parcel, final String callback) {
        // The popup is shown on the UI thread before the worker starts, and it is hidden only in
        // the UI runnable posted afterwards.
        view.showWaitingPopupWindow();

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks the worker thread. The cookie and uploadImageURL are read at this moment.
                final AdResponse response = upload(uploadPath, parcel);

                view.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the page is updated, so a later plain upload does not
                        // reuse the custom target.
                        uploadImageURL = null;

                        view.hideWaitingPopupWindow();
                        // response.data is treated as the uploaded image URL; if it is empty, the
                        // activity shows a failure toast.
                        view.updateWebViewImage(response.data, callback);
                    }
                });
            }
        });
    }

    private AdResponse upload(String uploadPath, Parcelable parcel) {
        ((AdFileUploadServiceImpl) fileUploadService).setCookieString(cookie);
        ((AdFileUploadServiceImpl) fileUploadService).setUploadPath(uploadImageURL);
        // A non-empty path uploads the file; otherwise the parcel is cast to Bitmap. The impl
        // casts above are needed because the cookie and path setters are called on
        // AdFileUploadServiceImpl, and both must be set before this call.
        return !TextUtils.isEmpty(uploadPath) ? fileUploadService.upload(uploadPath) : fileUploadService.upload((Bitmap) parcel);
    }

    public void onTakeImageFailure(String callback) {
        uploadImageURL = null;
        view.showMessageCancelUpload(callback);
    }

    public void upload(Js2JavaBridge.ImageParams imageParams, String callback) {
        // Select types 1 to 4 tell SelectPicActivity which of the four entry points started it.
        view.gotoTakePictureActivity(1, imageParams, callback);
    }

    public void uploadEditorFile(Js2JavaBridge.ImageParams imageParams, String callback) {
        view.gotoTakePictureActivity(2, imageParams, callback);
    }

    public void customUploadCamera(Js2JavaBridge.ImageParams imageParams, String uploadUrl, String callback) {
        // A relative path is appended to Config.host, so "/x" becomes host + "/x"; an empty path
        // leaves the target null.
        uploadImageURL = TextUtils.isEmpty(uploadUrl) ? null : Config.host + uploadUrl;
        view.gotoTakePictureActivity(3, imageParams, callback);
    }

    public void customUploadGallery(Js2JavaBridge.ImageParams imageParams, String uploadUrl, String callback) {
        uploadImageURL = TextUtils.isEmpty(uploadUrl) ? null : Config.host + uploadUrl;
        view.gotoTakePictureActivity(4, imageParams, callback);
    }

    public void getGPS(final Js2JavaBridge.GpsParams params) {
        LocationHelper.getInstance(view.getApplicationContext()).requestLocation(new LocationCallback() {
            @Override
            public void finishLocation(int errorCode, LocationInfo gpsLocation) {
                // errorCode 0 means success. Longitude comes first: longitude 116.4 and latitude
                // 39.9 give "116.4,39.9". Any other code calls the fail callback with an empty
                // string.
                if (errorCode == 0) {
                    String coordinates = gpsLocation.longitude + "," + gpsLocation.latitude;
                    view.updateWebViewLocation(params.successCallback, coordinates);
                } else {
                    view.updateWebViewLocation(params.failCallback, "");
                }
            }
        });
    }

    private WebResourceResponse getChartJsLocally() {
        WebResourceResponse response = null;
        try {
            // The asset stream is given to the WebView. On IOException the method returns null,
            // and the caller falls back to the network.
            InputStream inputStream = view.getAssets().open("echarts.min.js");
            response = new WebResourceResponse("application/x-javascript", "UTF-8", inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private WebResourceResponse getFaviconLocally(){
        WebResourceResponse response = null;
        try {
            InputStream inputStream = view.getAssets().open("favicon.ico");
            // Served with the type image/png, whatever the asset's real format.
            response = new WebResourceResponse("image/png","UTF-8",inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    public String getUrl() {
        return url;
    }

}
