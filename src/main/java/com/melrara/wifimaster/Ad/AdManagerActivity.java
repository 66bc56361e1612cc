/*
 * Shows an ad page in a WebView and hands page events and script requests to an
 * AdManagerController. The page URL comes from the "data" extra. onCreate stores that URL in the
 * controller, registers the controller with the static Js2JavaBridge, builds the toolbar and then
 * loads the page; onDestroy clears that registration. The controller calls back into the
 * package-private methods here to set the title, show progress, show or hide the waiting popup and
 * run JavaScript callbacks in the page. Picking an image goes through SelectPicActivity with
 * startActivityForResult, and onActivityResult passes the result back to the controller for
 * upload.
 */
package com.melrara.wifimaster.Ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrara.wifimaster.Ad.jsbridge.InjectedChromeClient;
import com.melrara.wifimaster.Ad.utils.DeviceUtil;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.R;

/**
 * 广告浏览器页面
 */
public class AdManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Refers to the same toolbar title view that initView also configures through a local
     * variable.
     */
    private TextView mTitle;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private AdManagerController adController;

    /**
     * Created on the first showWaitingPopupWindow call and reused after that, so the popup is
     * inflated at most once per activity.
     */
    WaitingPopupWindow waitingPopupWindow;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static controller reference in Js2JavaBridge, so the bridge no longer reaches
        // this activity through it.
        Js2JavaBridge.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and closes the activity only when there
        // is no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_manager);

        // Order matters: the controller must exist before setup and delegateEvent, and setup must
        // run before loadWeb, which reads the URL back through adController.getUrl().
        adController = new AdManagerController(this);

        // Null when the extra is absent; it is stored as given.
        String url = getIntent().getStringExtra("data");
        adController.setup(url);
        Js2JavaBridge.delegateEvent(adController);

        // initView assigns mWebView, so it must run before loadWeb uses it.
        initView();
        loadWeb();
    }

    private void initView() {
        findViewById(R.id.layout_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.txt_toolbar_title);
        title.setVisibility(View.VISIBLE);
        title.setText("小广告");

        TextView rightTitle = (TextView) findViewById(R.id.txt_toolbar_right);
        rightTitle.setOnClickListener(this);
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText("刷新");

        mTitle = (TextView) findViewById(R.id.txt_toolbar_title);
        mTitle.setVisibility(View.VISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        mWebView = (WebView) findViewById(R.id.myWebview);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void loadWeb() {

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认缓存模式
        webSettings.setDomStorageEnabled(true);//开启dom
        webSettings.setDatabaseEnabled(true);//开启数据库
        webSettings.setAppCacheEnabled(true);//开启缓存
        webSettings.setAllowFileAccess(true);//允许访问文件
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setBuiltInZoomControls(false);//不显示webview缩放按钮
        webSettings.setNeedInitialFocus(true);

        // Adds a marker and the package code from DeviceUtil to the default user agent, so pages
        // can tell they are in this browser.
        String ua = webSettings.getUserAgentString() + " WiFiHost Adbrowser/" + DeviceUtil.getPkgCode(this);
        webSettings.setUserAgentString(ua);

        // Before KitKat, automatic image loading starts off and onPageFinished turns it on, so
        // images load only after the page itself has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Makes the WebView render in software on Honeycomb and later.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Gives InjectedChromeClient the interface name "WKADAPI" together with the bridge class
        // whose static methods page script calls.
        mWebView.setWebChromeClient(new MyWebChromeClient("WKADAPI", Js2JavaBridge.class));
        mWebView.setWebViewClient(new MyWebViewClient());

        // Loads the URL that onCreate passed to the controller.
        mWebView.loadUrl(adController.getUrl());
    }

    void setTitle(String title) {
        mTitle.setText(title);
    }

    void updateProgress(int progress) {
        // Both 0 and 100 hide the bar. For example, 45 shows the bar at 45, and the final 100
        // hides it again.
        if (progress != 0 && progress != 100) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    void showErrorPage() {
        // Runs a script on the current page, then replaces the toolbar title with a not-found
        // message.
        mWebView.loadUrl("javascript:window.document.body.innerHtml=''");
        setTitle("找不到网页");
    }

    void showMessageCancelUpload(String callback) {
        Toast.makeText(this, "上传图片取消", Toast.LENGTH_SHORT).show();

        // An empty callback name falls back to the page function showImg, which receives an empty
        // string.
        if (TextUtils.isEmpty(callback)) {
            mWebView.loadUrl("javascript:showImg('')");
        } else {
            mWebView.loadUrl("javascript:" + callback + "('')");
        }
    }

    void updateWebViewImage(String url, String callback) {
        // The callback is checked first: with no callback, only a failure toast is shown, whatever
        // the URL. With a callback and an empty URL, the page is not called at all. Otherwise the
        // script is, for example, "javascript:onImg('a.png')" for callback onImg and url a.png.
        if (TextUtils.isEmpty(callback)) {
            Toast.makeText(this, "上传图片回调失败", Toast.LENGTH_SHORT).show();
        } else {
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(this, "上传图片失败", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "上传图片成功", Toast.LENGTH_SHORT).show();
                mWebView.loadUrl("javascript:" + callback + "('" + url + "')");
            }
        }
    }

    void updateWebViewLocation(String callback, String coordinates) {
        // Looks up the callback by name in window.WKADCALLBACK and passes the coordinate string.
        // Both values are inserted into the script text exactly as they are.
        mWebView.loadUrl("javascript:window.WKADCALLBACK['" + callback + "']('" + coordinates + "')");
    }

    void showWaitingPopupWindow() {
        if (waitingPopupWindow == null) {
            waitingPopupWindow = new WaitingPopupWindow(this);
        }
        // The isShowing check keeps repeated calls from showing the popup a second time.
        if (!waitingPopupWindow.isShowing()) {
            waitingPopupWindow.show();
        }
    }

    void hideWaitingPopupWindow() {
        if (waitingPopupWindow != null && waitingPopupWindow.isShowing()) {
            waitingPopupWindow.dismiss();
        }
    }

    void gotoActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * selectType is a value from 1 to 4 chosen by the controller's entry points. -1 is the
     * parser's default for a missing key, so crop values left unset are not sent as extras at all.
     */
    void gotoTakePictureActivity(int selectType, Js2JavaBridge.ImageParams imageParams, String callback) {
        Intent intent = new Intent(AdManagerActivity.this, SelectPicActivity.class);
        intent.putExtra("selectType", selectType);
        intent.putExtra("callback", callback);
        if (imageParams.widthCrop != -1) {
            intent.putExtra("widthCrop", imageParams.widthCrop);
        }
        if (imageParams.heightCrop != -1) {
            intent.putExtra("heightCrop", imageParams.heightCrop);
        }
        if (imageParams.cropFlag != -1) {
            intent.putExtra("cropFlag", imageParams.cropFlag);
        }
        // Request code 100 is one of the codes that onActivityResult routes to the controller.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The toolbar's right-hand text acts as a refresh button and reloads the current page.
        if (id == R.id.txt_toolbar_right) {//刷新按钮
            mWebView.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 100 and 102 are handled alike; any other request code only reaches super.
        switch (requestCode) {
            case 100:
            case 102:
                // Result code 1 means an image was picked and 2 means the pick failed or was
                // cancelled; other codes are ignored.
                if (resultCode == 1) {
                    String callback = data.getStringExtra("callback");
                    String uriPath = data.getStringExtra("uriPath");
                    Parcelable parcel = null;
                    // A file path is preferred. The "data" parcelable is read only when uriPath is
                    // empty, and the controller's upload then treats it as a Bitmap.
                    if (TextUtils.isEmpty(uriPath) && data.getExtras() != null) {
                        parcel = data.getExtras().getParcelable("data");
                    }
                    adController.onTakeImageSuccess(uriPath, parcel, callback);
                } else if (resultCode == 2) {
                    String callback = data.getStringExtra("callback");
                    adController.onTakeImageFailure(callback);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        @SuppressLint("DefaultLocale")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: and wkb: links are opened outside through gotoActivity. All other links load in
            // this same WebView. Returning true keeps the WebView from handling the URL a second
            // time.
            if (!adController.hookClickUrl(url)) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The cookie is saved after every page finishes; the controller sends it with later
            // image uploads.
            String cookie = getCookie(url);
            adController.setCookie(cookie);
            // This is where pre-KitKat devices turn on the image loading that loadWeb left off.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error clears the page body and sets the not-found title.
            showErrorPage();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // 本地资源替换
            WebResourceResponse response = adController.hookLoadingResources(url);
            // A null response from the controller means the resource is loaded from the network as
            // usual.
            if (response == null) {
                return super.shouldInterceptRequest(view, url);
            } else {
                return response;
            }
        }

        private String getCookie(String url) {
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            manager.acceptCookie();
            // Before API 21 cookies are synced with CookieSyncManager; from API 21
            // CookieManager.flush does this, before the cookie is read for the URL.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(getApplicationContext());
                CookieSyncManager.getInstance().sync();
            } else {
                manager.flush();
            }
            return manager.getCookie(url);
        }

    }

    private class MyWebChromeClient extends InjectedChromeClient {

        public MyWebChromeClient(String interfaceName, Class injectedCls) {
            super(interfaceName, injectedCls);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Passes each progress value to the toolbar progress bar.
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * 等待弹出窗口
     */
    static class WaitingPopupWindow extends PopupWindow {

        /**
         * Its decor view is the anchor that show() uses.
         */
        private Activity activity;

        public WaitingPopupWindow(Activity activity) {
            super(activity);

            this.activity = activity;

            //导入布局
            View dialog = LayoutInflater.from(activity).inflate(R.layout.popup_waiting, null);
            setContentView(dialog);

            //设置宽高
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);

            //设置可获取焦点
            setFocusable(true);

            //动画
            setAnimationStyle(R.style.PopupAnimation);

            //清除背景
            setBackgroundDrawable(null);
        }

        public void show() {
            // Centred over the activity's decor view with no offset.
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
