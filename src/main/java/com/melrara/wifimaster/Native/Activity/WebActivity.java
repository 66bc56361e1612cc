/*
 * Hosts a WebView that loads a URL from the Intent and exposes two JavaScript bridges to the page.
 * The page can register a JavaScript string, backKey, through the "WiFiMaster" bridge; while it is
 * set, both the toolbar back button and the back key run it instead of navigating. Every
 * navigation goes through loadUrl so that CategoryCache records it, and onDestroy releases the
 * WebView from that cache. Downloads started by the page go to DownloadHelper at most once per
 * URL, and the progress bar and error panel follow the WebChromeClient and WebViewClient
 * callbacks.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bluefay.reflect.ReflectUtils;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Hybrid.browser.js.OnJsMethodCalledListener;
import com.melrara.wifimaster.Hybrid.browser.js.PageLoadCompleteListener;
import com.melrara.wifimaster.Hybrid.browser.js.WifiMasterJavascriptInterface;
import com.melrara.wifimaster.Hybrid.browser.js.WkBrowserJsInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.DownloadHelper;
import com.melrara.wifimaster.util.StringUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.melrara.wifimaster.util.WebUtils;

import java.util.Vector;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    private View errorLayout;
    private TextView errorCodeView;
    private TextView errorMessageView;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Only ever added to in this class, so a URL is handed to DownloadHelper at most once per
     * activity instance; Vector's synchronized methods allow access from any thread.
     */
    private Vector<String> downloadingUrls;
    /**
     * A single Runnable instance is reused so that removeCallbacks can cancel a hide that is still
     * pending.
     */
    private Runnable hideProgressTask;
    /**
     * JavaScript text supplied by the page after it loads; an empty or null value means back
     * navigates the WebView history instead.
     */
    private String backKey;
    /**
     * Run as JavaScript once after the page reports load completion, then cleared so it does not
     * run again on later loads.
     */
    private String pendingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as onKeyDown: the page's back script first, then WebView history, and
                // only then closing the activity.
                if(!TextUtils.isEmpty(backKey)) {
                    WebUtils.loadJavascript(webView, backKey);
                } else {
                    if(webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        Intent intent = getIntent();
        String url = intent.getStringExtra(AppConstants.EXTRA_WEB_URL);
        String title = intent.getStringExtra(AppConstants.EXTRA_WEB_TITLE);
        // The toolbar stays visible unless the caller passes false, because the default is true.
        if(!intent.getBooleanExtra(AppConstants.EXTRA_WEB_FLAG, true)) {
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.layout_toolbar);
            toolbarLayout.setVisibility(View.GONE);
        }

        TextView toolbarText = (TextView) findViewById(R.id.txt_toolbar_title);
        toolbarText.setText(title);

        downloadingUrls = new Vector<>();

        progressBar = (ProgressBar)findViewById(R.id.loadProgressBar);


        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Every load goes to the network; the wide viewport together with overview mode fits the
        // page to the screen width.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Keep pages loaded from file URLs away from other files and origins
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ReflectUtils.invokeMethod(webSettings, "setAllowFileAccessFromFileURLs", false);
            ReflectUtils.invokeMethod(webSettings, "setAllowUniversalAccessFromFileURLs", false);
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String downloadUrlOfApk, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if(StringUtils.isEmpty(downloadUrlOfApk)) {
                    return;
                }
                // A repeated request for a URL already started only shows a toast and does not
                // start a second download.
                if(downloadingUrls.contains(downloadUrlOfApk)) {
                    ToastUtils.showToast("正在下载…");
                } else {
                    downloadingUrls.add(downloadUrlOfApk);

                    DownloadHelper.getInstance(WebActivity.this).startDownload(downloadUrlOfApk, new DownloadHelper.DownloadCallback() {

                    });
                }
            }
        });

        errorLayout = findViewById(R.id.loadingErrorLayout);
        errorLayout.setVisibility(View.GONE);
        errorCodeView = (TextView)errorLayout.findViewById(R.id.errorCode);
        errorMessageView = (TextView)errorLayout.findViewById(R.id.errorMessage);
        // reloadClickListener is declared further down but is a field initializer, so it is
        // already set when onCreate runs.
        errorLayout.findViewById(R.id.errorReload).setOnClickListener(reloadClickListener);

        WifiMasterJavascriptInterface javascriptInterface = new WifiMasterJavascriptInterface(
                this, webView, new PageLoadCompleteListener() {
            @Override
            public void onPageLoadComplete(String backKey) {
                // Runs on the bridge's load-complete signal, so the pending script only executes
                // once the page can handle it.
                if(!TextUtils.isEmpty(pendingUrl)) {
                    WebUtils.loadJavascript(webView, pendingUrl);
                    pendingUrl = null;
                }
                // The argument is JSON text; only its "backKey" field is kept, and parse errors
                // are ignored, which leaves the previous value unchanged.
                if(!TextUtils.isEmpty(backKey)) {
                    try {
                        JSONObject object = new JSONObject(backKey);
                        if(object != null) {
                            WebActivity.this.backKey = object.optString("backKey");
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        // Pages reach this bridge as window.WiFiMaster, and the second bridge below as
        // window.WiFikey.
        webView.addJavascriptInterface(javascriptInterface, "WiFiMaster");


        WkBrowserJsInterface wkBrowserJsInterface = new WkBrowserJsInterface(this, webView, new OnJsMethodCalledListener() {
            @Override
            public void onJsMethodCalled(final String method, final String... args) {
                // Bridge methods are called off the UI thread, so finish() is posted to the main
                // looper; "closeBrowser" closes the activity and "closeBannerAd" does nothing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(method.equals("closeBrowser")) {
                            finish();
                        } else if(method.equals("closeBannerAd")) {
                        }
                    }
                });
            }
        });
        webView.addJavascriptInterface(wkBrowserJsInterface, "WiFikey");
        // Removes these names so that pages cannot reach objects that some system WebView versions
        // register under them.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        WebChromeClient wcc = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                TextView title_text = (TextView)WebActivity.this.findViewById(R.id.txt_toolbar_title);
                // The page title replaces the title given in the Intent each time the page reports
                // one.
                title_text.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    if(hideProgressTask == null) {
                        hideProgressTask = new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        };
                    }
                    // Waits 500 ms at 100% before hiding. Example: progress 100, then a new
                    // navigation reports 10 after 200 ms; the else branch removes the pending hide
                    // and the bar stays visible.
                    progressBar.postDelayed(hideProgressTask, 500);
                } else {
                    progressBar.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        webView.setWebChromeClient(wcc);

        WebViewClient wVC = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after issuing the load keeps the WebView from loading the URL a
                // second time, while loadUrl records every link the user follows.
                WebActivity.this.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorLayout.setVisibility(View.VISIBLE);
                // Only the message is shown; the code view is cleared, so old text from an earlier
                // error never stays on screen.
                errorCodeView.setText("");
                String msg = WebUtils.getErrorMessage(errorCode, description);
                errorMessageView.setText(msg);
            }
        };
        webView.setWebViewClient(wVC);

        // Remote debugging of page contents is switched on only in debug builds on API 19 and
        // above, where the method exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConstants.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        loadUrl(url);
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
        // Called after loadUrl so the cache is linked with the URL now loading in this WebView.
        CategoryCache.recordUrl(webView, url);
    }

    @Override
    protected void onResume() {
        // Resumes and pauses the WebView together with the activity so its timers and scripts stop
        // while it is not visible.
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before it is released from CategoryCache, so nothing in the
        // cache refers to a live WebView after the activity ends.
        webView.destroy();
        CategoryCache.release(webView);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed when the page script runs or history exists; otherwise the
        // default handling ends the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!TextUtils.isEmpty(backKey)) {
                WebUtils.loadJavascript(webView, backKey);
                return true;
            } else {
                if(webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.errorReload:
                    // Hides the error panel before reloading; a second failure makes
                    // onReceivedError show it again.
                    errorLayout.setVisibility(View.GONE);

                    webView.reload();
                    break;
            }
        }
    };
}
