/*
 * Holds the three texts the progress view shows during a hotspot operation: a title, a message and
 * a notice whose two numbered lines are split by a newline. Two package-private factories build
 * fixed instances, one for sharing and one for traceback, and the presenter chooses between them
 * by its mode.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

public class ShareHint {
    public String title;
    public String message;
    public String notice;

    /**
     * Each call returns a new instance, so a caller may change its public fields without touching
     * any other hint.
     */
    static ShareHint createShareHint() {
        ShareHint hint = new ShareHint();
        hint.title = "\u6b63\u5728\u5206\u4eab\u4e2d,\u8bf7\u7a0d\u540e...";
        hint.message = "\u70ed\u70b9\u5206\u4eab\u4e2d\uff0c\u4f60\u7684\u624b\u673a\u53ef\u80fd\u4f1a\u91cd\u590d\u8fde\u63a5\u70ed\u70b9\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85...";
        hint.notice = "1\u3001\u975e\u70ed\u70b9\u4e3b\u4eba\u6216\u672a\u7ecf\u70ed\u70b9\u4e3b\u4eba\u540c\u610f\u8bf7\u52ff\u4f7f\u7528\u5206\u4eab\u70ed\u70b9\u529f\u80fd\uff1b\n2\u3001\u60a8\u786e\u8ba4\u5206\u4eab\u7684WiFi\u5c06\u88ab\u5206\u4eab\u7ed9WiFi\u4e07\u80fd\u94a5\u5319\u7684\u7528\u6237\u4f7f\u7528\u3002";
        return hint;
    }

    /**
     * Chosen by the presenter for every nonzero mode; the second line of its notice is the same
     * escape sequence as in the share hint.
     */
    static ShareHint createTracebackHint() {
        ShareHint hint = new ShareHint();
        hint.title = "\u6b63\u5728\u8ffd\u56de\u4e2d\uff0c\u8bf7\u7a0d\u5019...";
        hint.message = "\u70ed\u70b9\u8ffd\u56de\u4e2d\uff0c\u4f60\u7684\u624b\u673a\u53ef\u80fd\u4f1a\u91cd\u590d\u8fde\u63a5\u70ed\u70b9\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85...";
        hint.notice = "1\u3001\u975e\u70ed\u70b9\u4e3b\u4eba\u6216\u672a\u7ecf\u70ed\u70b9\u4e3b\u4eba\u540c\u610f\u8bf7\u52ff\u4f7f\u7528\u8ffd\u56de\u70ed\u70b9\u529f\u80fd\uff1b\n2\u3001\u60a8\u786e\u8ba4\u5206\u4eab\u7684WiFi\u5c06\u88ab\u5206\u4eab\u7ed9WiFi\u4e07\u80fd\u94a5\u5319\u7684\u7528\u6237\u4f7f\u7528\u3002";
        return hint;
    }
}
