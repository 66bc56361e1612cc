/*
 * Collects a Wi-Fi password plus an optional display name and category from the user, then shares
 * or "finds back" (type 0 or 1 in the arguments) the network described by a TWifiInfo. The
 * fragment only validates input and updates views; SharePresenter runs the work: it obtains a
 * request code, removes any saved configuration, then uses RunnableChain to forget, reconnect with
 * the entered password and submit to the server in strict order. Background results hop back to
 * the UI thread and end in ShareWifiActivity.showResultPage or in a toast.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.bluefay.log.Logger;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.config.ConfigurationManager;
import com.elbebex.core.manager.WkWifiManager;
import com.elbebex.core.manager.WkWifiUtils;
import com.elbebex.core.model.WkAccessPoint;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.ShareWifiActivity;
import com.melrara.wifimaster.Native.Activity.WebActivity;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.melrara.wifimaster.util.WifiSettingsNavigator;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Must be hosted by ShareWifiActivity, because onCreateView casts getActivity() to it and results
 * are reported through it.
 */
public class SharePageInputPSDOld extends Fragment implements View.OnClickListener {

    private View rootView;
    private ScrollView scrollView;
    private RelativeLayout hintLayout;
    private TextView titleText;
    private TextView footerText;
    private RelativeLayout topHalfLayout;
    private LinearLayout bottomHalfLayout;
    private EditText passwordEdit;
    private EditText nameEdit;
    private TextView categoryEdit;
    private LinearLayout progressLayout;
    private Button okButton;
    private TextView agreementText;
    /**
     * Built in onCreate before any view exists, so it holds the share data and mode across view
     * recreation.
     */
    private SharePresenter presenter;
    private int screenHeight;
    /**
     * Set in onAttach and set to null in onDetach; toasts, dialogs and the agreement link read it,
     * so they work only while the fragment is attached.
     */
    private Context context;
    private ShareWifiActivity wifiActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SharePresenter(this);
        screenHeight = AppUtils.getScreenHeight(getActivity());

        // Arguments must hold a serializable TWifiInfo under "data" and an int "type"; without
        // arguments the call on args throws.
        Bundle args = getArguments();
        TWifiInfo data = (TWifiInfo) args.getSerializable("data");
        int type = args.getInt("type");
        presenter.init(data, type);

        // Only types 0 and 1 log an open event; any other type still gets the find-back texts from
        // init but logs nothing here.
        if (type == 0) {
            AnalyticsAgent.getInstance().onEvent("apConquerOpen");
        } else if (type == 1) {
            AnalyticsAgent.getInstance().onEvent("apFindBackOpen");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wifiActivity = (ShareWifiActivity) getActivity();
        // Inflated without a parent, so the root's layout params come from the container when the
        // fragment is added.
        rootView = LayoutInflater.from(wifiActivity).inflate(R.layout.page_sharewifi_inputpsd_old, null);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_sharewifi_input);
        titleText = (TextView) rootView.findViewById(R.id.txt_sharewifi_name);
        hintLayout = (RelativeLayout) rootView.findViewById(R.id.sharewifi_hint_layout);
        topHalfLayout = (RelativeLayout) rootView.findViewById(R.id.layout_sharewifi_input_tophalf);
        bottomHalfLayout = (LinearLayout) rootView.findViewById(R.id.layout_sharewifi_input_bottomhalf);
        footerText = (TextView) rootView.findViewById(R.id.txt_pageshare_psdend);
        agreementText = (TextView) rootView.findViewById(R.id.tv_shareApAgreement);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_sharewifi_psd);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_pageshare_progressbar);
        okButton = (Button) rootView.findViewById(R.id.btn_pageshare_ok);
        okButton.setOnClickListener(this);
        nameEdit = (EditText) rootView.findViewById(R.id.edit_sharewifi_name);
        categoryEdit = (EditText) rootView.findViewById(R.id.edit_sharewifi_ctg);
        // Removing the key listener keeps the category field from taking typed text; a tap goes to
        // onClick, which opens the category list.
        categoryEdit.setKeyListener(null);
        categoryEdit.setOnClickListener(this);

        // Posted so adjustLayout runs after the first layout pass; called directly, both halves
        // would still report a height of 0 and no change would be made.
        rootView.post(new Runnable() {

            @Override
            public void run() {
                adjustLayout();
            }
        });

        initAgreementText();
        return rootView;
    }

    /**
     * Reads the "url" entry of the "shareApAgreement" config and falls back to the given URL when
     * the config is missing, has no such key, or the lookup throws.
     */
    public static String getAgreementUrl(String defaultUrl) {
        try {
            JSONObject config = ConfigurationManager.getInstance(WkApplication.getAppContext()).getConfig("shareApAgreement");
            if (config != null) {
                defaultUrl = config.optString("url", defaultUrl);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        Logger.debug("xxxx....getShareApAgreementUrl  : " + defaultUrl);
        return defaultUrl;
    }

    private void initAgreementText() {
        // Only the part from the opening book-title bracket to the end becomes clickable; the span
        // bounds below count twelve characters of plain text before it.
        String agreementContent = "分享WiFi需阅读并同意《热点互助分享计划》";
        SpannableString string = new SpannableString(agreementContent);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Uses the context field, which is set while the fragment is attached, so the link
                // works only while the page is shown.
                Intent intent = new Intent(context, WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(AppConstants.EXTRA_WEB_TITLE, "热点互助分享计划");
                intent.putExtra(AppConstants.EXTRA_WEB_URL, getAgreementUrl("https://share-plan.example/app_h5/share_plan/index.html"));
                intent.putExtra(AppConstants.EXTRA_WEB_FLAG, true);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overrides the drawing state without calling super, so the link gets this green
                // color and none of the default link underline.
                ds.setColor(Color.parseColor("#3FC889"));
            }
        };
        // Span covers indices 12 up to the string length, i.e. the bracketed plan name including
        // both brackets; changing the text means changing 12.
        string.setSpan(span, 12, agreementContent.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(string);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * If the two halves are together taller than the screen, the bottom half is placed below the
     * top half with a 10dp top margin, so the page scrolls in the ScrollView instead of having the
     * halves overlap.
     */
    private void adjustLayout() {
        int maxHeight = AppUtils.getScreenHeight(context);
        if (topHalfLayout.getHeight() + bottomHalfLayout.getHeight() > maxHeight) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.BELOW, topHalfLayout.getId());
            param.setMargins(0, AppUtils.dip2px(context, 10.0F), 0, 0);
            bottomHalfLayout.setLayoutParams(param);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the SSID title and the mode's agreement notice, which showProgress replaces.
        showTitleAndFooter(presenter.getWifiInfo().ssid, presenter.getShareText().agreementNotice);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_sharewifi_ctg) {
            showCategoryDialog();
        } else if (v.getId() == R.id.btn_pageshare_ok) {
            submit();
        }
    }

    /**
     * Logs the submit event for the current mode, validates the password, hides the keyboard, then
     * hands password and trimmed name to the presenter; an invalid password stops here with a
     * toast and nothing is sent.
     */
    private void submit() {
        if (presenter.getType() == 0) {
            AnalyticsAgent.getInstance().onEvent("apConquerSubmitClick");
        } else {
            AnalyticsAgent.getInstance().onEvent("apFindBackSubmitClick");
        }

        //读取密码
        String password = passwordEdit.getText().toString();
        // A blank name becomes null, so TWifiInfo.displayName is null instead of whitespace.
        String trimText = trimToNull(nameEdit.getText().toString());
        PasswordChecker checker = new PasswordChecker(password);
        if (!checker.isValid()) {
            ToastUtils.showToast(context, checker.getError());
            return;
        }

        // The keyboard is closed before the progress view appears, since the password field is no
        // longer needed once sharing starts.
        InputMethodManager imm = (InputMethodManager) wifiActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {

            imm.hideSoftInputFromWindow(wifiActivity.getWindow().getDecorView().getWindowToken(), 0);
        }

        presenter.startShare(password, trimText);

    }

    /**
     * Returns the trimmed text or null for null or all-whitespace input; "  cafe " gives "cafe"
     * and "   " gives null.
     */
    private String trimToNull(String text) {
        if (text == null) {
            return null;
        }
        if (text.trim().length() == 0) {
            return null;
        }
        return text.trim();
    }

    void showTitleAndFooter(String title, String footer) {
        titleText.setText(title);
        footerText.setText(footer);
    }

    /**
     * Disabling the OK button keeps a second startShare from running while one is in progress;
     * showShareResult is the only place that enables it again.
     */
    void showProgress(ShareDialogText text) {
        progressLayout.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
        titleText.setText(text.connectingTitle);
        footerText.setText(text.connectingMessage);
    }

    /**
     * Undoes showProgress: hides the progress bar, re-enables OK and restores the SSID title and
     * the mode's agreement footer.
     */
    void showShareResult(ShareDialogText text) {
        progressLayout.setVisibility(View.INVISIBLE);
        okButton.setEnabled(true);
        titleText.setText(presenter.getWifiInfo().ssid);
        footerText.setText(text.agreementNotice);
    }

    void setCategory(String text) {
        categoryEdit.setText(text);
    }

    /**
     * Result 0 means the whole chain succeeded and 1 means it failed; the presenter's type goes
     * along so the result page can tell share from find-back.
     */
    void onShareFinished(int result) {
        wifiActivity.showResultPage(result, presenter.type);
    }

    /**
     * Texts for one mode: the title and message shown while in progress and the notice shown in
     * the footer otherwise; forShare is used for type 0 and forFindBack for every other type.
     */
    static class ShareDialogText {
        public String connectingTitle;
        public String connectingMessage;
        public String agreementNotice;

        static ShareDialogText forShare() {
            ShareDialogText text = new ShareDialogText();
            text.connectingTitle = "正在分享中,请稍后...";
            text.connectingMessage = "热点分享中，你的手机可能会重复连接热点，请耐心等待...";
            text.agreementNotice = "1、非热点主人或未经热点主人同意请勿使用分享热点功能；\n" +
                    "2、密码将通过128高度不对称加密算法传输，确保密码安全；\n"
                    + "3、您确认分享的WiFi将被分享给WiFi万能钥匙的用户使用。";
            return text;
        }

        static ShareDialogText forFindBack() {

            ShareDialogText text = new ShareDialogText();
            text.connectingTitle = "正在追回中，请稍候...";
            text.connectingMessage = "热点追回中，你的手机可能会重复连接热点，请耐心等待...";
            text.agreementNotice = "1、非热点主人或未经热点主人同意请勿使用追回热点功能；\n" +
                    "2、密码将通过128高度不对称加密算法传输，确保密码安全；\n"
                    + "3、您确认分享的WiFi将被分享给WiFi万能钥匙的用户使用。";
            return text;
        }
    }

    /**
     * Holds the share state and runs the flow; savedRequestCode keeps a fetched request code
     * between attempts until submitInfo clears it, so a retry after a failed forget or connect
     * reuses the same code.
     */
    static class SharePresenter {

        /**
         * The index picked in the dialog maps to these labels, while TWifiInfo.category stores the
         * index plus one.
         */
        public String[] categories = new String[]{"餐饮美食", "休闲娱乐", "生活服务", "宾馆酒店", "社区住宅", "商务办公", "购物市场",
                "医疗健康", "旅游景点", "文化教育", "交通枢纽"};
        private TWifiInfo wifiInfo;
        private SharePageInputPSDOld owner;
        private ShareDialogText shareText;
        private Context appContext;
        private int type;
    /* 以下是请求码逻辑 */

        private String savedRequestCode;

        /**
         * Reads the application context at construction, so the fragment must already be attached;
         * background threads use this context, which stays valid after the fragment detaches.
         */
        public SharePresenter(SharePageInputPSDOld owner) {
            this.owner = owner;
            appContext = owner.getActivity().getApplicationContext();
        }

        /**
         * Must be called before startShare or the getters, since it sets wifiInfo, type and
         * shareText that they read.
         */
        public void init(TWifiInfo shareInfo, int type) {
            this.wifiInfo = shareInfo;
            this.type = type;
            if (type == 0) {
                this.shareText = ShareDialogText.forShare();
            } else {
                this.shareText = ShareDialogText.forFindBack();
            }
        }

        /**
         * Stores a 1-based category: position 0 becomes category 1 and the last of the eleven
         * entries becomes 11.
         */
        public void selectCategory(int which) {
            wifiInfo.category = which + 1;
            owner.setCategory(categories[which]);
        }

        /**
         * Shows progress at once, then checks network and fetches the request code off the UI
         * thread; each branch either calls handleShareFlow on the UI thread or restores the page,
         * and nothing is delivered if the activity is gone or finishing.
         */
        public void startShare(final String password, String text) {
            owner.showProgress(shareText);
            wifiInfo.displayName = text;
            final WkAccessPoint point = toAccessPoint(wifiInfo);
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // A code kept from an earlier attempt skips both the network check and the
                    // fetch.
                    if (!TextUtils.isEmpty(savedRequestCode)) {
                        if (owner.getActivity() != null && !owner.getActivity().isFinishing()) {
                            owner.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleShareFlow(point, password, savedRequestCode);
                                }
                            });
                        }
                    } else {
                        // Without a connection no code can be fetched, so the page is restored
                        // with a toast and the flow ends before any network is touched.
                        if (!AppUtils.isNetworkConnected(appContext)) {
                            if (owner.getActivity() != null && !owner.getActivity().isFinishing()) {
                                owner.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(appContext, "未联网时无法分享热点，请保证您当前连接了网络");
                                        owner.showShareResult(shareText);
                                    }
                                });
                            }
                            return;
                        }

                        // The result is stored in the field before use, so a later attempt can
                        // reuse it if this one fails before submitInfo runs.
                        savedRequestCode = DataInterface.getInstance(appContext).fetchRequestCode(wifiInfo, password);
                        if (owner.getActivity() != null && !owner.getActivity().isFinishing()) {
                            owner.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleShareFlow(point, password, savedRequestCode);
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Runs on the UI thread. An empty code or a saved network that cannot be removed ends the
         * flow at once; otherwise it starts the three-step chain, each step advancing only when
         * its callback reports success.
         */
        private void handleShareFlow(final WkAccessPoint point, final String password, final String requestCode) {
            if (TextUtils.isEmpty(requestCode)) {
                owner.showShareResult(shareText);
                ToastUtils.showToast(appContext, "请求请求码失败");
                return;
            }

            // On failure the user gets a dialog asking to delete the network by hand in system
            // settings, since the share cannot go on while it stays saved.
            if (!removeSavedNetwork(point)) {
                owner.showShareResult(shareText);
                owner.showSystemVersionDialog(wifiInfo);
                return;
            }

            // Steps run in order forget, connect, submit; a result of 0 or 2 from any step skips
            // the remaining steps and goes straight to onShareDone.
            final RunnableChain chain = new RunnableChain();
            chain.addStep(new Runnable() {
                @Override
                public void run() {
                    forgetNetwork(point, chain.toCallback());
                }
            }).addStep(new Runnable() {
                @Override
                public void run() {
                    connectNetwork(point, password, chain.toCallback());
                }
            }).addStep(new Runnable() {
                @Override
                public void run() {
                    submitInfo(password, requestCode, chain.toCallback());
                }
            }).setFinalCallback(new Callback() {
                @Override
                public void run(int result, String msg, Object obj) {
                    onShareDone(result, msg, obj);
                }
            }).runNext();
        }

        /**
         * Forgets the saved configuration with a 30 second limit; when no configuration is found,
         * or its networkId is not greater than 0, the step reports success at once so the chain
         * moves on to connect.
         */
        private void forgetNetwork(final WkAccessPoint point, final Callback callback) {
            try {
                WkWifiManager manager = new WkWifiManager(appContext);
                WifiConfiguration config = WkWifiUtils.getLocalWifiConfig(appContext, point);
                if (config != null && config.networkId > 0) {
                    manager.forget(config, callback, 30000L);
                } else {
                    callback.run(1, null, null);
                }
            } catch (Exception e) {
                // An exception becomes result 0 with its message, which ends the chain as a
                // failure.
                callback.run(0, e.getMessage(), null);
            }
        }

        /**
         * Connects with the entered password and a 30 second limit, so a wrong password surfaces
         * as a non-success result from this step.
         */
        private void connectNetwork(final WkAccessPoint point, final String password, final Callback callback) {
            try {
                WkWifiManager manager = new WkWifiManager(appContext);
                manager.connect(point, password, callback, 30000L);
            } catch (Exception e) {
                callback.run(0, e.getMessage(), null);
            }
        }

        /**
         * Runs on a background thread because requestShare sleeps and does network I/O; its result
         * is reported through the chain callback from that thread.
         */
        private void submitInfo(final String password, final String requestCode, final Callback callback) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // Clearing the code before submitting makes any later startShare fetch a fresh
                    // one, whatever this submit returns.
                    savedRequestCode = null;
                    StatusInfo response = requestShare(password, requestCode);
                    if (response == null) {
                        // A null response means no connection came up within the retries or the
                        // submit gave no result; message "连接网路失败" sends the user to the failure
                        // result page.
                        callback.run(0, "连接网路失败", null);
                    } else if (response.success) {
                        callback.run(1, null, null);
                    } else {
                        // The "submit error" message is the marker onShareDone checks to show the
                        // server's message instead of leaving the page.
                        callback.run(0, "submit error", response.message);
                    }

                    // Both refreshes run after the callback, on success and on failure alike.
                    DataInterface.getInstance(appContext).fetchSelfWifiInfo();

                    DataInterface.getInstance(appContext).getAuditingStatFromNet();
                }
            });
        }

        /**
         * Called from whichever thread the last step used, so it checks the activity is still
         * alive and then moves to the UI thread; a gone or finishing activity drops the result.
         */
        private void onShareDone(final int result, final String msg, final Object obj) {
            Activity activity = owner.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.showShareResult(shareText);
                    // Success opens the result page with 0; a "submit error" only shows a toast
                    // and keeps the user here; any other failure, including result 2, opens the
                    // result page with 1.
                    if (result == 1) {
                        owner.onShareFinished(0);
                    } else if ("submit error".equals(msg)) {
                        ToastUtils.showToast(appContext, "资料提交失败:" + obj);
                    } else {
                        owner.onShareFinished(1);
                    }
                }
            });
        }

        /**
         * True means the way is clear: there was no saved config, or it was removed and the config
         * store saved. If removal is refused, success is assumed only below Android M (API 23),
         * where the forget step can still run.
         */
        private boolean removeSavedNetwork(WkAccessPoint ap) {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = WkWifiUtils.getLocalWifiConfig(appContext, ap);
            if (config == null) {
                return true;
            }
            if (wifiManager.removeNetwork(config.networkId)) {
                return wifiManager.saveConfiguration();
            }
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        }

        /**
         * Up to five attempts, each preceded by a two second sleep, so it waits about 10 seconds
         * at most for the reconnected network before giving up with null.
         */
        private StatusInfo requestShare(final String password, String requestCode) {
            int count = 0;
            while (true) {
                // Worked count: attempts run with count 1 to 5; when count reaches 6 the loop
                // returns null without a sixth sleep.
                if (++count > 5) {
                    return null;
                }
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }

                if (AppUtils.isNetworkConnected(appContext)) {
                    // Returns on the first attempt that finds the network up, even if the submit
                    // itself returns null.
                    return DataInterface.getInstance(appContext).submitShareInfo(wifiInfo, password, requestCode);
                }
            }
        }

        /**
         * Copies only RSSI, BSSID, SSID and security, the fields the forget and connect steps
         * receive from this point.
         */
        private WkAccessPoint toAccessPoint(TWifiInfo share) {
            WkAccessPoint wkAccessPoint = new WkAccessPoint();
            wkAccessPoint.setRssi(share.rssi);
            wkAccessPoint.setBssid(share.bssid);
            wkAccessPoint.setSsid(share.ssid);
            wkAccessPoint.setSecurity(share.security);
            return wkAccessPoint;
        }

        public TWifiInfo getWifiInfo() {
            return wifiInfo;
        }

        public ShareDialogText getShareText() {
            return shareText;
        }

        public int getType() {
            return type;
        }
    }

    /* ---------------------------------------------- */
    /*   以下是连串任务逻辑                                   */
    /* ---------------------------------------------- */

    static class RunnableChain {

        /**
         * Steps in insertion order; each is removed when it runs, so the queue holds only steps
         * still to come.
         */
        private Queue<Runnable> steps;
        private Callback finalCallback;

        public RunnableChain() {
            steps = new LinkedBlockingQueue<>();
        }

        public RunnableChain addStep(Runnable step) {
            steps.offer(step);
            return this;
        }

        /**
         * Each step gets its own callback but they all drive the same queue. Result 1 advances, 0
         * and 2 end the chain; any other value does nothing, so neither the next step nor the
         * final callback runs.
         */
        public Callback toCallback() {
            return new Callback() {
                @Override
                public void run(int result, String msg, Object obj) {
                    if (result == 1) {
                        dispatchSuccess(result, msg, obj);
                    } else if (result == 0) {
                        dispatchFinal(result, msg, obj);
                    } else if (result == 2) {
                        dispatchFinal(result, msg, obj);
                    }
                }
            };
        }

        /**
         * Must be set before runNext, because dispatchFinal calls it without a null check.
         */
        public RunnableChain setFinalCallback(Callback callback) {
            finalCallback = callback;
            return this;
        }

        /**
         * Starts the chain by running the first queued step; later steps run only from callbacks.
         */
        public void runNext() {
            steps.poll().run();
        }

        /**
         * After the last step succeeds the queue is empty, so the final callback gets that step's
         * result, which is always 1 here.
         */
        private void dispatchSuccess(int result, String msg, Object obj) {
            if (steps.isEmpty()) {
                dispatchFinal(result, msg, obj);
            } else {
                steps.poll().run();
            }
        }

        /**
         * Empties the queue first so no leftover step can run after the final callback has been
         * called.
         */
        private void dispatchFinal(int result, String msg, Object obj) {
            steps.clear();
            finalCallback.run(result, msg, obj);
        }
    }

    /* ---------------------- 错误提示包装 ---------------------------- */

    static class PasswordChecker {
        private String error;
        private String password;

        PasswordChecker(String password) {
            this.password = password;
        }

        /**
         * Accepts 8 to 63 characters, the WPA passphrase length range; an empty or null password
         * gets its own message before the length test.
         */
        boolean isValid() {
            if (TextUtils.isEmpty(password)) {
                error = "请先输入密码";
                return false;
            } else if (password.length() < 8 || password.length() > 63) {
                error = "WiFi密码最少为8位,最长为63位";
                return false;
            } else {
                return true;
            }
        }

        /**
         * Null until isValid has returned false, so read it only after a failed check.
         */
        String getError() {
            return error;
        }
    }

    /* ---------------------------------------------- */
    /*   以下是对话框                                       */
    /* ---------------------------------------------- */

    private void showSystemVersionDialog(TWifiInfo shareData) {
        // Shown when a saved network could not be removed; the message names the OS release and
        // the SSID, and the positive button opens system Wi-Fi settings so the user can delete it
        // by hand.
        AlertDialog.Builder b = new AlertDialog.Builder(wifiActivity)
                .setTitle("提示")
                .setMessage("你系统版本是" + Build.VERSION.RELEASE + ",需要你前往 系统设置 > WLAN > 取消保存或删除" + shareData.ssid + "网络后，再进行分享申请");
        b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //不操作
            }
        });
        b.setPositiveButton("前往系统WiFi列表", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WifiSettingsNavigator.openWifiSettings(wifiActivity);
            }
        });
        b.create().show();

    }

    /**
     * Lists presenter.categories with 16dp padding; picking an entry closes the dialog and stores
     * that position through selectCategory.
     */
    private void showCategoryDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_choose_type, null);
        b.setView(v);
        final AlertDialog dialog = b.create();

        ListView lv = (ListView) v.findViewById(R.id.listview_dialog_choose_type);
        int paddingPx = AppUtils.dip2px(context, 16.0F);
        lv.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, presenter.categories));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is cancelled before the choice is stored, so the field's new text
                // shows on the page once the dialog is gone.
                dialog.cancel();
                presenter.selectCategory(position);
            }
        });
        dialog.show();
    }
}
