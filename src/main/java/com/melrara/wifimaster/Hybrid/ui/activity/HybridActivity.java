/*
 * Hosts a single WebView page whose start address, page type and one-shot callback script arrive
 * as intent extras. Every load goes through loadUrlWithToken, which adds the cached cp-token
 * header. Link clicks are filtered by isAllowedUrl, and non-network schemes are handed to other
 * apps. Two JavaScript bridges let the page report load completion, set a back-key script or close
 * the activity. Lifecycle callbacks reload stale pages after a long pause and run script queued by
 * other code. A hidden feature panel offers refresh, token clearing and cookie clearing.
 */
package com.melrara.wifimaster.Hybrid.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.log.Logger;
import com.bluefay.util.DeviceUtils;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.upgrade.UpgradeAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Hybrid.browser.js.OnJsMethodCalledListener;
import com.melrara.wifimaster.Hybrid.browser.js.PageLoadCompleteListener;
import com.melrara.wifimaster.Hybrid.browser.js.WifiMasterJavascriptInterface;
import com.melrara.wifimaster.Hybrid.browser.js.WkBrowserJsInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.DownloadHelper;
import com.melrara.wifimaster.util.StringUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class HybridActivity extends BaseActivity {
    private ProgressBar progressBar;
    /**
     * Created lazily on the first 100% progress event and reused, so removeCallbacks can cancel
     * the same pending hide later.
     */
    private Runnable progressHideTask;

    private WebView webView;
    private View errorLayout;
    private TextView errorCode;
    private TextView errorMessage;

    private View featureAreaBackground;
    private View featureArea;

    private String url;
    private String pageType;
    private String callbackJsMethod;
    /**
     * URLs with a download in flight; an entry is removed only by the download callback, so a
     * repeated request for the same URL just shows a progress toast.
     */
    private Vector<String> downloadingUrls;
    /**
     * Script queued through setPendingJs; onResume runs it once and then clears it.
     */
    private String pendingJs;
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000); a pause longer than this triggers a
     * reload on resume.
     */
    private long refreshInterval = 60 * 60 * 1000;
    /**
     * Wall-clock time of the last onPause; zero means there is no pause still to evaluate.
     */
    private long pauseTime;

    private TextView title;

    /**
     * Script the page registers through the load-complete bridge; while it is non-empty, the back
     * key runs it instead of navigating.
     */
    private String backKeyMethod;

    /**
     * Handles the feature panel buttons; whichever button is pressed, the panel is toggled
     * afterwards, which normally closes it.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.refresh:
                    // With no known URL, a plain reload is the only option, and it does not
                    // re-send the token header.
                    if (TextUtils.isEmpty(url)) {
                        webView.reload();
                    } else {
                        loadUrlWithToken(url);
                    }
                    break;
                case R.id.cleanCptoken:
                    CategoryCache.setCpToken(null);
                    break;
                case R.id.cleanCookie:
                    // The sync manager instance must exist before sync() is called, so it is
                    // created on every cookie clear.
                    CookieSyncManager.createInstance(HybridActivity.this);
                    CookieManager.getInstance().removeAllCookie();
                    CookieSyncManager.getInstance().sync();
                    break;
                default:
                    break;
            }
            toggleFeatureArea();
        }
    };

    /**
     * 错误页面的事件，重新加载或者返回
     */
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.errorReload:
                    // The error layout is hidden before reloading; onReceivedError shows it again
                    // if the reload fails too.
                    errorLayout.setVisibility(View.GONE);
                    webView.reload();
                    break;
                case R.id.errorGoBack:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Listens on the local broadcast manager; only activities whose page type is blank close, and
     * other page types ignore the broadcast.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INTENT_ACTION_CLOSE_ALL_BLANK_WEBVIEW".equals(intent.getAction())) {
                if ("PAGE_TYPE_BLANK".equals(pageType)) {
                    finish();
                }
            }
        }

    };

    /**
     * Set by onRestoreInstanceState; onActivityResult uses it to choose between loading a returned
     * URL and running a returned callback script.
     */
    boolean isRestored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        downloadingUrls = new Vector<>();
        progressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
        webView = (WebView) findViewById(R.id.webView);
        // Starts each distinct URL once through DownloadHelper; empty URLs are ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                if (downloadingUrls.contains(url)) {
                    ToastUtils.showToast("正在下载…");
                    return;
                }
                downloadingUrls.add(url);
                DownloadHelper.getInstance(HybridActivity.this).startDownload(url, new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onDownloadFinished(String urlPath, String dirPath, String fileName) {
                        try {
                            // Removal uses the URL the helper reports, so the entry clears only if
                            // the helper returns the same string that was added.
                            downloadingUrls.remove(urlPath);
                            // An empty directory path is treated as a failed download; any other
                            // value counts as success.
                            if (TextUtils.isEmpty(dirPath)) {
                                Toast.makeText(getApplicationContext(), "下载出现未知错误！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "下载完成！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
        findViewById(R.id.refresh).setOnClickListener(actionClickListener);
        findViewById(R.id.cleanCookie).setOnClickListener(actionClickListener);
        findViewById(R.id.cleanCptoken).setOnClickListener(actionClickListener);

        errorLayout = findViewById(R.id.loadingErrorLayout);
        errorLayout.setVisibility(View.GONE);
        errorCode = (TextView) errorLayout.findViewById(R.id.errorCode);
        errorMessage = (TextView) errorLayout.findViewById(R.id.errorMessage);
        errorLayout.findViewById(R.id.errorReload).setOnClickListener(errorClickListener);
        errorLayout.findViewById(R.id.errorGoBack).setOnClickListener(errorClickListener);

        featureAreaBackground = findViewById(R.id.fetureAreaBackground);
        featureArea = findViewById(R.id.fetureArea);

        title = (TextView) findViewById(R.id.title);
        title.setText(DeviceUtils.getAppVersionName(this) + " , " + DeviceUtils.getAppVersionCode(this) + ", " + AppUtils.getVersionTag(this));

        Intent intent = getIntent();
        url = intent.getStringExtra("INTENT_KEY_URL");
        pageType = intent.getStringExtra("INTENT_KEY_PAGE_TYPE");
        callbackJsMethod = intent.getStringExtra("INTENT_KEY_CALL_BACK_JS_METHOD");
        // Without a URL the method returns here, so no bridges, clients, receiver or upgrade check
        // are set up and the WebView stays blank.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToast(getApplicationContext(), "Url is Unavailable");
            return;
        }
        if (!URLUtil.isNetworkUrl(url)) {
            url = "http://" + url;
        }

        // Bridge exposed to page script as "WiFiMaster". The load-complete callback runs the
        // intent's callback script only once, because the field is cleared afterwards.
        webView.addJavascriptInterface(new WifiMasterJavascriptInterface(this, webView, new PageLoadCompleteListener() {
            @Override
            public void onPageLoadComplete(String arguments) {
                if (!TextUtils.isEmpty(callbackJsMethod)) {
                    executeJs(callbackJsMethod);
                    callbackJsMethod = null;
                }
                try {
                    // The arguments are parsed as JSON. A missing "backKey" makes optString return
                    // an empty string, so back navigation returns to history handling, and
                    // malformed JSON is silently ignored.
                    if (!TextUtils.isEmpty(arguments)) {
                        JSONObject joBackKey = new JSONObject(arguments);
                        if (joBackKey != null) {
                            backKeyMethod = joBackKey.optString("backKey");
                        }
                    }
                } catch (Exception e) {
                }
            }
        }), "WiFiMaster");
        // Bridge exposed as "WiFikey". Its calls may arrive off the main thread, so they are
        // posted to the main looper before finishing the activity.
        webView.addJavascriptInterface(new WkBrowserJsInterface(HybridActivity.this, webView, new OnJsMethodCalledListener() {
            @Override
            public void onJsMethodCalled(final String methodName, String... arguments) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only "closeBrowser" has an effect; every other method name is accepted
                        // and ignored.
                        if (methodName.equals("closeBrowser")) {
                            HybridActivity.this.finish();
                        } else if (methodName.equals("closeBannerAd")) {

                        } else {

                        }
                    }
                });
            }
        }), "WiFikey");

        // Removes these interface names in case the platform registered them on this WebView.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100% the bar is hidden after 500 ms. Any lower value cancels a pending hide
                // and shows the bar again, so a new navigation that starts quickly keeps it
                // visible.
                if (newProgress >= 100) {
                    if (progressHideTask == null) {
                        progressHideTask = new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        };
                    }
                    progressBar.postDelayed(progressHideTask, 500);
                } else {
                    progressBar.removeCallbacks(progressHideTask);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The allow check runs first, so a disallowed link is dropped, even one with an
                // app scheme.
                if (!isAllowedUrl(url)) {
                    return true;
                }
                // Allowed non-network URLs, such as intent: links matched by a prefix, are passed
                // to other apps. Returning false lets the WebView try the URL itself.
                if (!URLUtil.isNetworkUrl(url)) {
                    return openExternalIntent(HybridActivity.this, url);
                }
                // The current URL is updated before loading, so refresh and resume reloads target
                // the page the user navigated to.
                HybridActivity.this.url = url;
                loadUrlWithToken(HybridActivity.this.url);
                CategoryCache.recordUrl(webView, HybridActivity.this.url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error overlay with an empty code field and a description for the
                // failure.
                errorLayout.setVisibility(View.VISIBLE);
                HybridActivity.this.errorCode.setText("");
                // Known negative WebViewClient error codes are replaced with localized text. Other
                // codes keep the description the platform supplied.
                switch (errorCode) {
                    case -1:
                        description = "未知错误";
                        break;
                    case -2:
                        description = "找不到服务器";
                        break;
                    case -3:
                        description = "不支持此协议";
                        break;
                    case -4:
                        description = "身份验证失败";
                        break;
                    case -5:
                        description = "代理身份验证失败";
                        break;
                    case -6:
                        description = "连接出错";
                        break;
                    case -7:
                        description = "IO错误";
                        break;
                    case -8:
                        description = "请求超时";
                        break;
                    case -9:
                        description = "Redirect死循环";
                        break;
                    case -10:
                        description = "不支持此协议";
                        break;
                    case -11:
                        description = "加密连接握手失败";
                        break;
                    case -12:
                        description = "无效URL";
                        break;
                    case -13:
                        description = "文件错误";
                        break;
                    case -14:
                        description = "页面未找到";
                        break;
                    case -15:
                        description = "请求过多";
                        break;
                    default:
                        break;
                }
                HybridActivity.this.errorMessage.setText(description);
            }
        });
        // Remote debugging of page content needs API 19 or higher and is turned on only in debug
        // builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConstants.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The first load also carries the token header and is recorded in CategoryCache against
        // this WebView; onDestroy releases that record.
        loadUrlWithToken(url);
        CategoryCache.recordUrl(webView, url);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_ACTION_CLOSE_ALL_BLANK_WEBVIEW");
        // Registered on the local broadcast manager, so only broadcasts sent within the app
        // through that manager reach closeReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);

        // Only the main page type runs the upgrade check, while onDestroy tears the upgrade agent
        // down for every page type.
        if ("PAGE_TYPE_MAIN".equals(pageType)) {
            UpgradeAgent.getInstance(this).update(true, false);
        }
    }

    /**
     * Stores the script without running it. It runs on the next onResume, and a second call before
     * then replaces the first script.
     */
    public void setPendingJs(String js) {
        pendingJs = js;
    }

    /**
     * 限制域名
     */
    private boolean isAllowedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (URLUtil.isNetworkUrl(url)
                && Uri.parse(AppConstants.getWebHost()).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
            return true;
        }
        List<String> allowedPrefix = CategoryCache.getAllowedUrlPrefixes();
        if (allowedPrefix != null) {
            String temp;
            for (int i = 0, size = allowedPrefix.size(); i < size; i++) {
                temp = allowedPrefix.get(i);
                if (!TextUtils.isEmpty(temp) && url.startsWith(temp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理三方intent
     */
    private boolean openExternalIntent(Activity activity, String url) {
        // Parses the link as an intent URI. A syntax error or no matching activity returns false,
        // and the WebView then handles the URL itself.
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Logger.error("Bad URI " + url + ": " + ex.getMessage());
            return false;
        }
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        // Adding the browsable category and clearing component and selector means the link cannot
        // name an explicit target; resolution goes only through browsable intent filters.
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            intent.putExtra("disable_url_override", true);
            // A request code of -1 asks for no result. The call returns false when this activity
            // would handle the intent itself, and that case also ends in false.
            if (activity.startActivityIfNeeded(intent, -1)) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Every load sends the current cp-token from CategoryCache as a request header, so clearing
     * the token changes the next load.
     */
    private void loadUrlWithToken(String url) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("cp-token", CategoryCache.getCpToken());
        webView.loadUrl(url, headers);
    }

    private void executeJs(String js) {
        if (TextUtils.isEmpty(js)) {
            return;
        }
        js = js.trim();
        // A bare function name gets a call appended: "foo" becomes "foo()", while "foo(1)" and
        // "foo(1);" are left unchanged. The script then runs through a javascript: URL.
        if (!js.endsWith(")") && !js.endsWith(");")) {
            js += "()";
        }
        if (webView != null) {
            try {
                webView.loadUrl("javascript:" + js);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();

        // Checked only when a pause was recorded. For example, a 90-minute pause gives 5,400,000
        // ms, which exceeds 3,600,000, so the page reloads with the token; pauseTime is then
        // reset.
        if (pauseTime > 0) {
            if (System.currentTimeMillis() - pauseTime > refreshInterval
                    && !TextUtils.isEmpty(url)) {
                loadUrlWithToken(url);
            }
            pauseTime = 0;
        }

        if (pendingJs != null && pendingJs.length() != 0) {
            executeJs(pendingJs);
            pendingJs = null;
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        // The pause time is recorded here and compared with the clock in onResume.
        pauseTime = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before CategoryCache releases its record for that WebView and
        // before the close receiver is unregistered.
        UpgradeAgent.getInstance(this).destory();
        webView.destroy();
        CategoryCache.release(webView);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 1234 are handled. After a state restore the
        // returned URL is loaded; otherwise the returned callback script runs in the current page.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1234) {
                String urlNew = data.getStringExtra("RESULT_KEY_URL");
                if (isRestored) {
                    if (!TextUtils.isEmpty(urlNew)) {
                        this.url = urlNew;
                        // As in onCreate, a bare returned value gets the http scheme prepended
                        // before loading.
                        if (!URLUtil.isNetworkUrl(this.url)) {
                            this.url = "http://" + this.url;
                        }
                        loadUrlWithToken(this.url);
                        CategoryCache.recordUrl(webView, this.url);
                    }
                } else {
                    String callbackJs = data.getStringExtra("RESULT_KEY_CALLBACK");
                    executeJs(callbackJs);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            return super.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Failures such as unregistering a receiver that was never registered are swallowed.
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isRestored = true;
    }

    /**
     * Time of the last back press that showed the exit prompt on the main page. It starts at zero,
     * so the first press always shows the prompt.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 覆盖默认的后退功能
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in this order: close the feature panel, run the page's back script,
            // go back in history, then show the exit prompt on the main page.
            if (hideFeatureArea()) {
                return true;
            }

            if (!TextUtils.isEmpty(backKeyMethod)) {
                executeJs(backKeyMethod);
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else if ("PAGE_TYPE_MAIN".equals(pageType) && System.currentTimeMillis() - lastBackPressTime > 1500) {
                lastBackPressTime = System.currentTimeMillis();
                ToastUtils.showToast(getApplication(), "再次点击退出");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && AppConstants.disableMenuKey) {
            return true;
        }
        // Reached only by a back press not consumed above, so the exit event and exit hook run
        // just before the default handling finishes the activity.
        if ("PAGE_TYPE_MAIN".equals(pageType) && keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsAgent.getInstance().onEvent("appExit");
            AppUtils.onAppExit(this, AppConstants.exitParam);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called after each panel button press; it switches the panel based on the background view's
     * visibility.
     */
    private void toggleFeatureArea() {
        if (featureAreaBackground.getVisibility() != View.VISIBLE) {
            showFeatureArea();
        } else {
            hideFeatureArea();
        }
    }

    private void showFeatureArea() {
        // Does nothing if the panel is already showing, so repeated calls do not restart the
        // fade-in.
        if (featureAreaBackground.getVisibility() != View.VISIBLE) {
            featureAreaBackground.setVisibility(View.VISIBLE);
            featureArea.setVisibility(View.VISIBLE);
            featureAreaBackground.startAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.anim_in_alpha));
            featureArea.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.anim_in_alpha));
        }
    }

    /**
     * Returns true only when the panel was visible and has now been hidden, which lets the back
     * key consume that press.
     */
    private boolean hideFeatureArea() {
        boolean isHidden = false;
        if (featureAreaBackground.getVisibility() == View.VISIBLE) {
            isHidden = true;
            featureAreaBackground.startAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.anim_out_alpha));
            featureAreaBackground.setVisibility(View.GONE);
            featureArea.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.anim_out_to_bottom));
            featureArea.setVisibility(View.GONE);
        }
        return isHidden;
    }

    public void showDebugInfo(){
        // Builds a selectable text block with the two server IDs, each surrounded by blank lines,
        // so the values can be copied from the dialog.
        final List<String> infos = new ArrayList<>();
        infos.add("DHID：" + WkApplication.getServer().getDHID());
        infos.add("UHID：" + WkApplication.getServer().getUHID());
        TextView messageView = new TextView(this);
        messageView.setTextIsSelectable(true);
        for (int i = 0, size = infos.size(); i < size; i++) {
            messageView.append("\n");
            messageView.append(infos.get(i));
            messageView.append("\n");
        }
        final LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
                .LayoutParams.WRAP_CONTENT);
        // The 30-pixel side margins keep the text away from the dialog edges.
        layoutParams.setMargins(30, 0, 30, 0);
        messageView.setLayoutParams(layoutParams);
        messageView.setTextSize(14);
        layout.addView(messageView);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(layout);
        // The positive button has an empty handler, so pressing it only dismisses the dialog.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle("调试信息");
        builder.create().show();
    }
}
