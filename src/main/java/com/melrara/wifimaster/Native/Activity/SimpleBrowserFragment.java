/*
 * Shows one web page in a WebView: the address comes from the "url" argument, every link the page
 * follows loads in the same view, and each finished page's title becomes the activity's title.
 * onCreateView builds and configures the WebView through initWebView, and onDestroyView detaches
 * and destroys it. The static applySettings can be used on any WebSettings.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bluefay.app.Fragment;

import com.bluefay.log.Logger;
import com.bluefay.reflect.ReflectUtils;
import com.elbebex.core.WkApplication;
import com.elbebex.core.config.ConfigurationManager;
import com.melrara.wifimaster.R;

import org.json.JSONObject;

public class SimpleBrowserFragment extends Fragment {
    private WebView webView;
    private ViewGroup webViewParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_browser, container, false);
        initWebView(view);
        return view;
    }

    private void initWebView(View view) {
        webView = (WebView) view.findViewById(R.id.web_view);
        webViewParent = (ViewGroup) view.findViewById(R.id.web_view_parent);
        applySettings(webView.getSettings());
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        configureWebSettings();
        try {
            // With no arguments, the URL stays empty.
            String url = "";
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                url = bundle.getString("url");
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String contentUrl) {
                    webView.loadUrl(contentUrl);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A page can finish after the fragment is detached, when getActivity() is
                    // null.
                    if (getActivity() != null) {
                        getActivity().setTitle(view.getTitle());
                    }
                }
            });
            webView.loadUrl(url);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null && webViewParent != null) {
            // The view is detached from its parent before destroy, and the field is cleared so a
            // second call skips this block.
            webViewParent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    public static WebSettings applySettings(WebSettings settings) {
        JSONObject viewSettings = ConfigurationManager.getInstance(WkApplication.getAppContext()).getConfig("wvsettings");
        // Remote config can switch off the file-access restrictions
        if (viewSettings == null || !viewSettings.optBoolean("settings")) {
            try {
                ReflectUtils.invokeMethod(settings, "setAllowFileAccessFromFileURLs", new Boolean(false));
                ReflectUtils.invokeMethod(settings, "setAllowUniversalAccessFromFileURLs", new Boolean(false));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return settings;
    }

    private void configureWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cached content is used whenever present, even if it has expired; the network is used
        // only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // getActivity() must be non-null here, which holds when this is called from onCreateView;
        // the database and the app cache share the webcache folder under the app's files
        // directory.
        String cacheDirPath = getActivity().getFilesDir().getAbsolutePath() + "/webcache";
        webView.getSettings().setDatabasePath(cacheDirPath);
        // the app cache setters are gone from API 33 on
        ReflectUtils.invokeMethod(webView.getSettings(), "setAppCachePath", cacheDirPath);
        ReflectUtils.invokeMethod(webView.getSettings(), "setAppCacheEnabled", true);
        webView.getSettings().setSupportMultipleWindows(false);
        try {
            webView.getSettings().setSavePassword(false);
            // These run after applySettings, so from Jelly Bean on, file access from file URLs is
            // off whatever the remote config says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Drops the bridge objects that some older system WebViews register on their own,
                // so page scripts cannot reach them.
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
