/*
 * Runs the merchant tab of the main screen. refreshData sets the title, then fetches the shop
 * record into merchantInfo on a background thread and posts the result back to pick one of three
 * panels. Status 3 shows the shop page in a WebView with two JavaScript bridges. Statuses 0, 1, 2
 * and 4 show a three-step authentication panel. A failed call or a non-Integer payload shows a
 * tap-to-retry panel. loadState stops loads from overlapping, and pendingReload forces a fresh
 * load when the page resumes after the authentication screen. Address picks asked for by page
 * script return through onActivityResult with request code 1000 and reach the named script
 * callback as JSON.
 */
package com.melrara.wifimaster.Native.Activity.View.MainPage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bluefay.util.ActivityUtils;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Hybrid.browser.BrowserWebChromeClient;
import com.melrara.wifimaster.Hybrid.browser.WifiMasterWebView;
import com.melrara.wifimaster.Hybrid.browser.js.OnJsMethodCalledListener;
import com.melrara.wifimaster.Hybrid.browser.js.WifiMasterJavascriptInterface;
import com.melrara.wifimaster.Hybrid.browser.js.WkBrowserJsInterface;
import com.melrara.wifimaster.Native.Activity.InputAddressActivity;
import com.melrara.wifimaster.Native.Activity.MainActivity;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Activity.ScanCouponActivity;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.PhotoPicker;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.WebUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MerchantPage extends BasePage implements View.OnClickListener {
    /**
     * SHOP_SITE is both the base of the shop detail URL and the prefix that decides which
     * navigations the WebView will follow, so changing it changes both.
     */
    private static final String SHOP_SITE = "https://shops.example/";

    private PhotoPicker photoPicker;
    private PermissionHelper permissionHelper;
    /**
     * Starts non-null and is filled in place by getShopInfo on the background thread, then read on
     * the UI thread after the result is posted; its status drives updateTitle, onClick and
     * updateStepViews.
     */
    private ShopInfo merchantInfo = new ShopInfo();

    private TextView titleText;
    private View scanButton;
    private View merchantAuthLayout;
    private View stepLine;
    private TextView step1;
    private ImageView step1Image;
    private TextView step2;
    private ImageView step2Image;
    private TextView step3;
    private ImageView step3Image;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private TextView merchantButton;
    private ImageView merchantAdImage;
    private View failedLayout;
    private TextView failedMessage;

    private View webViewLayout;
    private WifiMasterWebView webView;
    private View loadingErrorLayout;
    private TextView errorCode;
    private TextView errorMessage;
    private ProgressBar progressBar;
    private Runnable hideProgressTask;
    private BrowserWebChromeClient webChromeClient;

    // 0 idle, 1 loading, 2 loaded, -1 failed
    private int loadState = 0;
    /**
     * Set when the authentication screen is launched, so the next onResume reloads with
     * forceRefresh and the step panel shows the record as it now stands.
     */
    private boolean pendingReload;

    /**
     * Activities for result are started through this fragment, so their results arrive at the
     * fragment and must be passed on to onActivityResult here.
     */
    private Fragment fragment;

    public MerchantPage(Activity activity, Fragment fragment) {
        super(activity);
        this.fragment = fragment;
    }

    @Override
    public View createView() {
        // Every view field stays null until bindViews runs here, so createView must come before
        // refreshData, onClick or onKeyDown.
        View view = getInflater().inflate(R.layout.page_content_merchant, null);
        bindViews(view);

        return view;
    }

    private void bindViews(View rootView) {
        // The cast needs the host activity to be a FragmentActivity; any other host throws
        // ClassCastException here.
        permissionHelper = new PermissionHelper((FragmentActivity) activity);

        titleText = rootView.findViewById(R.id.titleText);
        titleText.setOnClickListener(this);
        scanButton = rootView.findViewById(R.id.scanButton);
        // The scan button starts hidden and is shown only by the status 3 branch of a finished
        // load.
        scanButton.setVisibility(View.GONE);
        scanButton.setOnClickListener(this);

        merchantAuthLayout = rootView.findViewById(R.id.merchant_authentication_layout);
        stepLine = merchantAuthLayout.findViewById(R.id.stepLine);
        View step1Layout = merchantAuthLayout.findViewById(R.id.step1Layout);
        View step2Layout = merchantAuthLayout.findViewById(R.id.step2Layout);
        View step3Layout = merchantAuthLayout.findViewById(R.id.step3Layout);
        step1 = step1Layout.findViewById(R.id.step1);
        step1Image = step1Layout.findViewById(R.id.step1Image);
        step2 = step2Layout.findViewById(R.id.step2);
        step2Image = step2Layout.findViewById(R.id.step2Image);
        step3 = step3Layout.findViewById(R.id.step3);
        step3Image = step3Layout.findViewById(R.id.step3Image);
        // All three step labels are looked up under the one layout with id step1TextLayout.
        View stepTextLayout = merchantAuthLayout.findViewById(R.id.step1TextLayout);
        step1Text = stepTextLayout.findViewById(R.id.step1Text);
        step2Text = stepTextLayout.findViewById(R.id.step2Text);
        step3Text = stepTextLayout.findViewById(R.id.step3Text);
        merchantButton = merchantAuthLayout.findViewById(R.id.merchantButton);
        merchantAdImage = merchantAuthLayout.findViewById(R.id.merchantAdImage);

        failedLayout = rootView.findViewById(R.id.failedLayout);
        failedMessage = failedLayout.findViewById(R.id.failedMessage);
        failedLayout.setOnClickListener(this);

        merchantButton.setOnClickListener(this);
        merchantAdImage.setOnClickListener(this);

        webViewLayout = rootView.findViewById(R.id.webViewLayout);
        webView = webViewLayout.findViewById(R.id.webView);
        loadingErrorLayout = webViewLayout.findViewById(R.id.loadingErrorLayout);
        errorCode = loadingErrorLayout.findViewById(R.id.errorCode);
        errorMessage = loadingErrorLayout.findViewById(R.id.errorMessage);
        // The error overlay stays hidden until onReceivedError shows it; errorReload hides it
        // again before reloading.
        loadingErrorLayout.setVisibility(View.GONE);
        progressBar = webViewLayout.findViewById(R.id.loadProgressBar);
        loadingErrorLayout.findViewById(R.id.errorReload).setOnClickListener(this);
    }

    @Override
    public void refreshData() {
        // The title is first set from whatever status merchantInfo already holds; the status 3
        // branch of the load sets it again once fresh data is in.
        updateTitle();
        loadShopData(false);
    }

    private void updateTitle() {
        UserProfile userProfile = AccountManager.getInstance().getUserInfo();
        // A nickname gets a shop suffix when status is 3 and is shown bare otherwise; with no
        // nickname a generic shop label appears only for status 3. For example, an empty nickname
        // with status 0 hides the title.
        if (userProfile != null && !TextUtils.isEmpty(userProfile.nickname)) {
            titleText.setVisibility(View.VISIBLE);
            if (merchantInfo != null && merchantInfo.getStatus() == 3) {
                titleText.setText(userProfile.nickname + "的店铺");
            } else {
                titleText.setText(userProfile.nickname);
            }
        } else if (merchantInfo != null && merchantInfo.getStatus() == 3) {
            titleText.setText("店铺");
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    private void loadShopData(boolean forceRefresh) {
        // A load in flight is never overlapped. After a successful load (2) only forceRefresh
        // loads again, so a plain refreshData does nothing. After a failure (-1) any call loads
        // again.
        if (loadState == 1) {
            return;
        }
        if (!forceRefresh && loadState == 2) {
            return;
        }

        loadState = 1;
        // The cast ties this page to MainActivity, which supplies showLoading and hideLoading.
        final MainActivity mainActivity = (MainActivity) activity;
        mainActivity.showLoading("正在载入");
        // All three panels are hidden while loading, so the previous state's content is not shown
        // under the spinner.
        failedLayout.setVisibility(View.GONE);
        merchantAuthLayout.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.GONE);

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Both DataInterface calls run on this background thread. getShopInfo fills
                // merchantInfo in place, and the same object is then stored in CategoryCache.
                DataInterface.getInstance(activity.getApplicationContext()).getTotalAccessInfoByNDayNet(7);
                final TaskState result = DataInterface.getInstance(activity.getApplicationContext()).getShopInfo(merchantInfo);
                CategoryCache.setShopInfo(merchantInfo);
                // Views may only be touched on the main thread, so all result handling is posted
                // through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            // loadState leaves 1 on every path, so a later loadShopData call is
                            // never blocked by a stale loading state.
                            loadState = 2;
                        } else {
                            loadState = -1;
                        }

                        mainActivity.hideLoading();
                        scanButton.setVisibility(View.GONE);
                        int shopState = -1;
                        // The panel is chosen from result.payload, not from merchantInfo's status.
                        // A missing or non-Integer payload leaves shopState at -1 and shows the
                        // failure panel even after a successful call. The panel shows the result
                        // message if there is one, else a default retry text.
                        if (result.payload instanceof Integer) {
                            shopState = (Integer) result.payload;
                        }
                        if (shopState == -1 || !result.isSuccess()) {
                            failedLayout.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(result.message)) {
                                failedMessage.setText(result.message);
                            } else {
                                failedMessage.setText("加载出错，请点击重试~");
                            }
                            merchantAuthLayout.setVisibility(View.GONE);
                            webViewLayout.setVisibility(View.GONE);
                        } else {
                            // A shopState outside 0 to 4 matches no case and leaves all three
                            // panels hidden.
                            switch (shopState) {
                                case 3: // success
                                {
                                    updateTitle();
                                    scanButton.setVisibility(View.VISIBLE);
                                    failedLayout.setVisibility(View.GONE);
                                    merchantAuthLayout.setVisibility(View.GONE);
                                    webViewLayout.setVisibility(View.VISIBLE);
                                    // setupWebView configures the view only once, so a later
                                    // status 3 load just loads the URL again.
                                    setupWebView(webView);
                                    // The shop id follows a hash fragment. For example, id 42
                                    // gives SHOP_SITE followed by
                                    // localshop/shop/shopdetail.html#/?shopId=42.
                                    String url = SHOP_SITE + "localshop/shop/shopdetail.html#/?shopId=" + merchantInfo.getShopId();
                                    webView.loadUrl(url);
                                    break;
                                }
                                case 0: // first step
                                case 1: // share hotspot
                                case 2: // checking
                                case 4: // failed
                                {
                                    failedLayout.setVisibility(View.GONE);
                                    merchantAuthLayout.setVisibility(View.VISIBLE);
                                    webViewLayout.setVisibility(View.GONE);
                                    updateStepViews();
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loading, so a second resume does not reload again.
        if (pendingReload) {
            pendingReload = false;
            loadShopData(true);
        }
    }

    private void retry() {
        loadShopData(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.merchantButton || id == R.id.merchantAdImage) {
            // The button and the ad image share one path. Status -1 or 3 does nothing. Status 2
            // fetches the record again with forceRefresh. Statuses 0, 1 and 4 open the
            // authentication screen with the current record.
            if (merchantInfo == null || merchantInfo.getStatus() == -1) {
                return;
            }
            int state = merchantInfo.getStatus();
            if (state == 3) {
                return;
            }
            if (state == 2) {
                loadShopData(true);
                return;
            }
            Intent intent = new Intent(activity, MerchantAuthActivity.class);
            intent.putExtra(AppConstants.EXTRA_SHOP_INFO, merchantInfo);
            ActivityUtils.startActivity(activity, intent);
            // Set after the launch, so returning to this page triggers a forced reload in
            // onResume.
            pendingReload = true;
        } else if (id == R.id.failedLayout) {
            retry();
        } else if (id == R.id.scanButton) {
            Intent intent = new Intent(activity, ScanCouponActivity.class);
            activity.startActivity(intent);
        } else if (id == R.id.errorReload) {
            // The overlay is hidden before reloading; onReceivedError shows it again if the reload
            // fails too.
            loadingErrorLayout.setVisibility(View.GONE);
            webView.reload();
        }
    }

    private void updateStepViews() {
        if (merchantInfo == null) {
            return;
        }
        // weight becomes the layout weight of stepLine: 0 for status 0 hides the line, 1 for
        // status 1, and 2 for statuses 2 and 4. For any other status the step views keep their
        // last look, and weight 0 hides the line.
        int weight = 0;
        int lineId = 0;
        if (merchantInfo.getStatus() == 0) {
            setStepState(step1, step1Image, step1Text, 0);
            setStepState(step2, step2Image, step2Text, 0);
            setStepState(step3, step3Image, step3Text, 0);
            merchantButton.setText("提交审核");
            merchantButton.setBackgroundResource(R.drawable.bg_merchant_authentication_next);
            weight = 0;
        } else if (merchantInfo.getStatus() == 1) {
            setStepState(step1, step1Image, step1Text, 2);
            setStepState(step2, step2Image, step2Text, 1);
            setStepState(step3, step3Image, step3Text, 1);
            merchantButton.setText("分享热点");
            merchantButton.setBackgroundResource(R.drawable.bg_merchant_authentication_next);
            weight = 1;
            lineId = R.drawable.bg_merchant_mainpage_line2;
        } else if (merchantInfo.getStatus() == 2) {
            setStepState(step1, step1Image, step1Text, 2);
            setStepState(step2, step2Image, step2Text, 2);
            setStepState(step3, step3Image, step3Text, 1);
            merchantButton.setText("审核中");
            merchantButton.setBackgroundResource(R.drawable.bg_merchant_authentication_next);
            weight = 2;
            lineId = R.drawable.bg_merchant_mainpage_line2;
        } else if (merchantInfo.getStatus() == 4) {
            setStepState(step1, step1Image, step1Text, 3);
            setStepState(step2, step2Image, step2Text, 3);
            setStepState(step3, step3Image, step3Text, 1);
            merchantButton.setText("审核失败，重新提交资料");
            merchantButton.setBackgroundResource(R.drawable.bg_merchant_authentication_button_refuse);
            weight = 2;
            lineId = R.drawable.bg_merchant_mainpage_line3;
        }

        if (weight == 0) {
            stepLine.setVisibility(View.GONE);
        } else {
            stepLine.setVisibility(View.VISIBLE);
            // lineId is still 0 only when no status branch ran, or for status 0, and both of those
            // already took the hidden-line path.
            if (lineId != 0) {
                stepLine.setBackgroundResource(lineId);
            }
            ViewGroup.LayoutParams layoutParams = stepLine.getLayoutParams();
            // The weight is applied only when the parent hands out LinearLayout params; with any
            // other parent the line is shown at its declared size.
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
                linearParams.weight = weight;
                stepLine.setLayoutParams(linearParams);
            }
        }

    }

    /**
     * States 0 and 1 both show the step number. State 0 draws it on a white bordered circle in
     * dark text, and state 1 on a gray circle in white text. States 2 and 3 swap the number for an
     * icon and color the step name green or red. Any other value leaves the views unchanged.
     */
    private void setStepState(TextView stepText, ImageView stepImage, TextView stepNameText, int state) {
        // 1 is undone,2 is checked,3 is refuse
        if (state == 0) {
            stepText.setVisibility(View.VISIBLE);
            stepText.setTextColor(0xFF666777);
            stepText.setBackgroundResource(R.drawable.bg_white_circle_black_border2);
            stepImage.setVisibility(View.GONE);
            stepNameText.setTextColor(0xFF666777);
        } else if (state == 1) {
            stepText.setVisibility(View.VISIBLE);
            stepText.setTextColor(0xFFFFFFFF);
            stepText.setBackgroundResource(R.drawable.bg_gray_circle);
            stepImage.setVisibility(View.GONE);
            stepNameText.setTextColor(0xFF666777);
        } else if (state == 2) {
            stepText.setVisibility(View.GONE);
            stepImage.setVisibility(View.VISIBLE);
            stepImage.setImageResource(R.drawable.icon_merchant_authentication_checked);
            stepNameText.setTextColor(0xFF3FC889);
        } else if (state == 3) {
            stepText.setVisibility(View.GONE);
            stepImage.setVisibility(View.VISIBLE);
            stepImage.setImageResource(R.drawable.icon_merchant_authentication_refuse);
            stepNameText.setTextColor(0xFFEF5F39);
        }
    }

    private void setupWebView(WebView view) {
        // The tag marks a WebView that is already configured; setting it first makes later calls
        // return at once, so bridges and clients are never added twice.
        if (view.getTag() != null) {
            return;
        }
        view.setTag(new Object());
        WebSettings webSettings = view.getSettings();
        // With LOAD_NO_CACHE every load of the shop page fetches fresh content rather than a
        // cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        // Page script gets two bridges, named WiFikey and WiFiMaster; only the second one has a
        // listener that this page acts on.
        view.addJavascriptInterface(new WkBrowserJsInterface(activity, view, null), "WiFikey");
        WifiMasterJavascriptInterface jsInterface = new WifiMasterJavascriptInterface(activity, view, null,
                new OnJsMethodCalledListener() {
                    @Override
                    public void onJsMethodCalled(String methodName, String... args) {
                        // Only selectAddress is handled. Its first argument, if there is one,
                        // names the script callback that handleAddressResult later calls; with no
                        // arguments the callback is null and no result is sent.
                        if (TextUtils.equals(methodName, "selectAddress")) {
                            final String callback = args.length > 0 ? args[0] : null;
                            // The permission request and the activity start are posted to the view
                            // so they run on the UI thread.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                                        @Override
                                        public void onResult(boolean isGranted) {
                                            Intent intent = new Intent(activity, InputAddressActivity.class);
                                            intent.putExtra("JSCallback", callback);
                                            // Request code 1000 is matched in onActivityResult,
                                            // which passes the chosen point to
                                            // handleAddressResult.
                                            fragment.startActivityForResult(intent, 1000);
                                        }
                                    }, new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                            "android.permission.WRITE_EXTERNAL_STORAGE"});
                                }
                            });
                        }
                    }
                });
        view.addJavascriptInterface(jsInterface, "WiFiMaster");
        // These three interface names are removed so page script cannot reach them through this
        // WebView.
        view.removeJavascriptInterface("accessibility");
        view.removeJavascriptInterface("accessibilityTraversal");
        view.removeJavascriptInterface("searchBoxJavaBridge_");
        webChromeClient = new BrowserWebChromeClient(fragment) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the bar hides after 500 ms. Any lower progress cancels that pending hide
                // and shows the bar, so a navigation that starts within the delay keeps the bar
                // up. The runnable is created once and reused so removeCallbacks can match it.
                if (newProgress >= 100) {
                    if (hideProgressTask == null) {
                        hideProgressTask = new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        };
                    }
                    progressBar.postDelayed(hideProgressTask, 500);
                } else {
                    progressBar.removeCallbacks(hideProgressTask);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        view.setWebChromeClient(webChromeClient);
        // One PhotoPicker is created lazily and kept on the page, then handed to the chrome client
        // that setupWebView installs.
        if (photoPicker == null) {
            photoPicker = new PhotoPicker(fragment, permissionHelper);
        }
        webChromeClient.setPhotoPicker(photoPicker);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the shop site's own pages load here, as they reach the JS bridges.
                if (url.startsWith(SHOP_SITE)) {
                    view.loadUrl(url);
                }
                // Returning true on every URL stops the WebView's own handling, so a link outside
                // SHOP_SITE is simply dropped.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingErrorLayout.setVisibility(View.VISIBLE);
                // The error code text is cleared, and the message comes from WebUtils using both
                // the numeric code and the description.
                MerchantPage.this.errorCode.setText("");
                String errorMessage = WebUtils.getErrorMessage(errorCode, description);
                MerchantPage.this.errorMessage.setText(errorMessage);
            }
        });
        // Remote debugging turns on only on API 19 and up in debug builds; the setting is static
        // and covers every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConstants.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Collects the point's non-empty fields into a JSON object under the keys written below and
     * passes it to the named script callback; nothing is sent when the callback name is empty.
     * Latitude and longitude are added only when location is present, as decimal strings, so a
     * page must handle any key being absent.
     */
    public void handleAddressResult(Intent data, TMapPoint point) {
        String jsCallback = data.getStringExtra("JSCallback");
        if (!TextUtils.isEmpty(jsCallback)) {
            Map<String, String> map = new HashMap<>();
            putIfNotEmpty(map, "address", point.province);
            putIfNotEmpty(map, "name", point.name);
            putIfNotEmpty(map, "province", point.city);
            putIfNotEmpty(map, "provinceId", point.uid);
            putIfNotEmpty(map, "city", point.district);
            putIfNotEmpty(map, "cityId", point.tag);
            putIfNotEmpty(map, "area", point.street);
            putIfNotEmpty(map, "areaId", point.remark);
            if (point.location != null) {
                putIfNotEmpty(map, "latitude", String.valueOf(point.location.latitude));
                putIfNotEmpty(map, "longitude", String.valueOf(point.location.longitude));
            }
            JSONObject jsonData = new JSONObject(map);
            WebUtils.executeJavascript(webView, jsCallback, jsonData.toString());
        }
    }

    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        // Skips a null map, an empty key or an empty value; a key already present is overwritten.
        if (map != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history only while the shop panel is showing and has
        // history; returning false lets the host handle the key.
        if (webViewLayout.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBackOrForward(-1);
            return true;
        }
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1000 is always consumed, even when cancelled or when no point came back. Other
        // codes go to webChromeClient, which is set only by setupWebView.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                TMapPoint point = data.getParcelableExtra("map_point");
                if (point != null) {
                    handleAddressResult(data, point);
                }
            }
            return true;
        } else {
            if (webChromeClient.handleActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
