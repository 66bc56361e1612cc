/*
 * Turns WebView error codes into short Chinese messages. It also runs JavaScript in a WebView
 * through a javascript: URL, completing a bare function name into a call when needed.
 */
package com.melrara.wifimaster.util;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bluefay.log.Logger;

public class WebUtils {

    /**
     * 获取错误信息
     * @param errorCode WebView错误代码
     * @param defErrMsg 默认错误信息
     */
    public static String getErrorMessage(int errorCode, String defErrMsg) {
        // Codes without a case leave this null, which makes the method return defErrMsg.
        String errorMessage = null;
        switch (errorCode){
            case WebViewClient.ERROR_UNKNOWN: // 未知错误
                errorMessage = "未知错误";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP: // 服务器或代理主机名查找失败
                errorMessage = "找不到服务器";
                break;
            case WebViewClient.ERROR_CONNECT: // 与服务器之间连接失败
                errorMessage = "连接出错";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION: // 代理服务器身份验证失败
                errorMessage = "代理身份验证失败";
                break;
            case WebViewClient.ERROR_AUTHENTICATION: // 服务器身份验证失败
                errorMessage = "身份验证失败";
                break;
            case WebViewClient.ERROR_TIMEOUT: // 连接超时
                errorMessage = "请求超时";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP: // 重定向过多错误
                errorMessage = "Redirect死循环";
                break;
            case WebViewClient.ERROR_IO: // 访问服务器或文件时发生错误
                errorMessage = "IO错误";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: // 安全连接错误
                errorMessage = "加密连接握手失败";
                break;
            case WebViewClient.ERROR_BAD_URL: // 错误的URL
                errorMessage = "无效URL";
                break;
            case WebViewClient.ERROR_FILE: // 文件错误
                errorMessage = "文件错误";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND: // 无法找到文件
                errorMessage = "页面未找到";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS: // 加载时请求过多
                errorMessage = "请求过多";
                break;
            // Unsupported auth scheme and unsupported scheme share one message.
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME: // 不支持的身份验证方案
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                errorMessage = "不支持此协议";
                break;
        }
        return TextUtils.isEmpty(errorMessage)? defErrMsg: errorMessage;
    }

    public static void loadJavascript(WebView webView, String exeJs) {
        // With no parameters, a bare name gets empty parentheses, so "init" runs as "init()".
        executeJavascript(webView, exeJs, null);
    }

    public static void executeJavascript(WebView webView, String jsFunc, String jsonParams) {
        if (TextUtils.isEmpty(jsFunc)) return;

        String legalJs = jsFunc.trim();
        // Text that already ends in ) or ); counts as a complete call and is used as it is, and
        // jsonParams is then ignored.
        if (!legalJs.endsWith(")") && !legalJs.endsWith(");")) {
            if (TextUtils.isEmpty(jsonParams)) {
                legalJs = legalJs + "()";
            } else {
                // Wraps the parameters as one JS string literal. Backslashes are doubled first and
                // quotes escaped second, so the backslashes added for quotes are not doubled
                // again; fn with {"k":1} runs as fn("{\"k\":1}").
                legalJs = legalJs + "(\"" + jsonParams.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
            }
        }

        // A null WebView makes the call do nothing, and exceptions from loadUrl are logged instead
        // of thrown.
        if (webView != null) {
            try {
                webView.loadUrl("javascript:" + legalJs);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
