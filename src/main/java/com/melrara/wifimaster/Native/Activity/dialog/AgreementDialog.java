/*
 * Shows a consent dialog whose text turns two titled passages into links that open an in-app
 * browser at the agreement URL and at the privacy URL. onCreate inflates its own layout, builds
 * the linked text with buildAgreementText and wires the two buttons. The agree path stores a
 * consent flag and tells the application it is ready before notifying the listener, while the
 * disagree path only notifies. The listener is read at click time, so setListener may be called
 * before or after show.
 */
package com.melrara.wifimaster.Native.Activity.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bluefay.util.ActivityUtils;
import com.bluefay.util.PrefUtils;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Native.Activity.SimpleBrowserActivity;
import com.melrara.wifimaster.R;

/**
 * 用户条款和隐私政策弹窗
 */
public class AgreementDialog extends AlertDialog {

    private TextView contentView;

    private TextView agreeButton;

    private TextView disagreeButton;

    public AgreementDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating with a null parent and then calling setContentView replaces the stock
        // AlertDialog body with this layout.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.launcher_user_guide_confirm, null);

        setContentView(rootView);

        agreeButton = rootView.findViewById(R.id.agree);
        disagreeButton = rootView.findViewById(R.id.disagree);
        contentView = rootView.findViewById(R.id.tv_agree_content);
        contentView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        contentView.setText(buildAgreementText(getContext()));
        // 添加点击事件监听
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The consent flag is written first, then the application is told it is ready,
                // then the listener runs, and the dialog closes last.
                PrefUtils.setBooleanValue("user_login_agree", true);
                WifiMasterApplication.getInstance().onAppReady();
                if (listener != null) {
                    listener.onAgree();
                }
                dismiss();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so the consent flag keeps whatever value it had.
                if (listener != null) {
                    listener.onDisagree();
                }
                dismiss();
            }
        });
    }

    /**
     * Finds each title by its opening bracket plus first character and by its last character plus
     * closing bracket. The + 2 makes the exclusive end index cover that closing pair, so a start
     * at 10 and a closing pair at 20 give the span 10 to 22. The resource text must contain all
     * four markers: a missing one makes indexOf return -1, and setSpan then throws on the bad
     * range.
     */
    private static SpannableString buildAgreementText(final Context context) {
        // 转到SpannableString处理
        String string = context.getString(R.string.agreement_cn_content);
        SpannableString spannableString = new SpannableString(string);
        // 获取“《”号出现的位置
        int userStart = string.indexOf("《软");
        int userEnd = string.indexOf("议》") + 2;
        int privacyStart = string.indexOf("《隐");
        int privacyEnd = string.indexOf("策》") + 2;

        // Each clickable span drops the underline and uses the paint's link color; the
        // ForegroundColorSpan added below sets a fixed color over the same range.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(ds.linkColor);
            }

            @Override
            public void onClick(View widget) {
                openBrowser(context, AppConstants.getAgreementUrl());
            }
        }, userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(ds.linkColor);
            }

            @Override
            public void onClick(View widget) {
                openBrowser(context, AppConstants.getPrivacyUrl());
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0285F0")), userStart, userEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0285F0")), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Builds an explicit intent for SimpleBrowserActivity, limited to this app's package, with the
     * URL as data and an extra that turns its option menu off.
     */
    private static void openBrowser(Context context, String url) {
        Intent intent = new Intent(context, SimpleBrowserActivity.class);
        intent.setData(Uri.parse(url));
        intent.setPackage(context.getPackageName());
        Bundle extras = new Bundle();
        extras.putBoolean("showoptionmenu", false);
        intent.putExtras(extras);
        ActivityUtils.startActivity(context, intent);
    }

    public interface OnAgreeListener {
        void onAgree();

        void onDisagree();
    }

    private OnAgreeListener listener;

    public void setListener(OnAgreeListener listener) {
        this.listener = listener;
    }
}
