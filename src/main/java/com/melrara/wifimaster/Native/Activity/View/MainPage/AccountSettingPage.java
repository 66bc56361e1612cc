/*
 * Builds the account settings page. It inflates the settings layout, wires the profile header, the
 * check-in icon and a fixed set of rows to their actions, and fills the header text from the
 * account manager. Rows open activities or web pages, run a permission flow or start an upgrade
 * check. createView must run first, because it sets rootView and the view fields that initItems,
 * addItem and refreshUserInfo read. Each row carries an Item as its view tag, and one shared
 * listener routes a click first on the item's type, then on its exact title string. The point-mall
 * row refetches the profile on a background thread and posts the outcome through the constructor's
 * handler, while pointLoading blocks repeat taps until that fetch ends.
 */
package com.melrara.wifimaster.Native.Activity.View.MainPage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.config.ConfigurationManager;
import com.elbebex.upgrade.UpgradeAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Hybrid.struct.TInitConfig;
import com.melrara.wifimaster.Native.Activity.AccountSafeActivity;
import com.melrara.wifimaster.Native.Activity.CheckInActivity;
import com.melrara.wifimaster.Native.Activity.EditUserInfoActivity;
import com.melrara.wifimaster.Native.Activity.FeedbackActivity;
import com.melrara.wifimaster.Native.Activity.PermissionsActivity;
import com.melrara.wifimaster.Native.Activity.ShareWifiActivity;
import com.melrara.wifimaster.Native.Activity.WebActivity;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AccountSettingPage extends BasePage {

    private ArrayList<Item> items;
    private View rootView;

    private CircleImageView headView;
    private TextView loginText;
    private TextView phoneText;
    private TextView levelText;
    private TextView versionText;
    /**
     * Profile read once in initItems to seed the point-mall row's url; refreshUserInfo reads its
     * own fresh copy instead of this field.
     */
    private UserProfile userInfo;
    /**
     * Receives the Runnables posted from the point-mall background fetch; they start activities
     * and show toasts, so this handler has to be bound to the UI thread's looper.
     */
    private Handler handler;
    /**
     * Created in createView; the hotspot-claim row asks it for
     * PermissionHelper.requiredPermissions before opening the share screen.
     */
    private PermissionHelper shareHelper;

    /**
     * Only stores the activity and handler; no views exist until createView is called.
     */
    public AccountSettingPage(Activity activity, Handler handler) {
        super(activity);
        this.items = new ArrayList<Item>();
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public View createView() {

        // The cast requires the hosting activity to be a FragmentActivity; any other Activity
        // throws ClassCastException here, before the layout is inflated.
        shareHelper = new PermissionHelper((FragmentActivity) activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with no parent, so the host attaches the returned view; rootView must be
        // assigned before initItems, because addItem looks up every row inside it.
        View view = inflater.inflate(R.layout.page_content_setting, null);
        this.rootView = view;

        ImageView editImg = (ImageView) view.findViewById(R.id.img_pagesetting_edit);
        editImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("settingAccountClick");
                // 启动用户信息编辑页面
                Intent intent = new Intent(AccountSettingPage.this.activity, EditUserInfoActivity.class);
                AccountSettingPage.this.activity.startActivity(intent);
            }

        });

        // The avatar and the edit icon open the same edit screen and differ only in the analytics
        // event they log.
        headView = (CircleImageView) view.findViewById(R.id.img_pagesetting_head);
        headView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("settingHeaderClick");
                // 启动用户信息编辑页面
                Intent intent = new Intent(AccountSettingPage.this.activity, EditUserInfoActivity.class);
                AccountSettingPage.this.activity.startActivity(intent);
            }
        });

        loginText = (TextView) view.findViewById(R.id.txt_pagesetting_login);
        phoneText = (TextView) view.findViewById(R.id.txt_pagesetting_phone);
        levelText = (TextView) view.findViewById(R.id.txt_pagesetting_lv);

        versionText = (TextView) view.findViewById(R.id.txt_version_settings);
        // The version_info format string receives the installed app's version name, and the app
        // name plus one space is put in front of the formatted result.
        String version = String.format(activity.getString(R.string.version_info), com.bluefay.util.DeviceUtils.getAppVersionName(activity));
        String appName = activity.getString(R.string.wifi_master_app_name);
        versionText.setText(appName + " " + version);

        ImageView checkImg = (ImageView) view.findViewById(R.id.img_pagesetting_check);
        checkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("settingRankClick");
                // 启动每日签到页面
                Intent intent = new Intent(AccountSettingPage.this.activity, CheckInActivity.class);
                AccountSettingPage.this.activity.startActivity(intent);
            }
        });

        // Runs last so that rootView is already set; the login, phone and level texts stay empty
        // until refreshUserInfo is called.
        this.initItems();

        return view;
    }

    /**
     * Binds each row layout id to an Item. Titles here must stay identical to the strings tested
     * in the click listener, because dispatch compares titles, not ids: a native row whose title
     * matches no branch does nothing on click, while a url row falls through to opening its stored
     * url in WebActivity.
     */
    private void initItems() {
        userInfo = AccountManager.getInstance().getUserInfo();

        // When no "init" object is cached, a TInitConfig built from the activity supplies the FAQ
        // path and the cancelshare flag, so config is not null from here on.
        TInitConfig config = (TInitConfig) ConfigurationManager.getInstance(activity).getConfigObject("init");
        if (config == null) {
            config = new TInitConfig(activity);
        }

        // The url stored here is the profile value at page creation time.
        this.addItem(R.id.layout_account_point, new Item("积点商城", "", userInfo.pointMarketUrl, ItemType.TYPE_URL, R.drawable.acc_market), true);
        this.addItem(R.id.layout_share_hotspot, new Item("个人热点认领", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_share_wifi), true);
        this.addItem(R.id.layout_cancel_share_hotspot, new Item("取消热点分享", "", AppConstants.getCancelHotspotShareUrl(), ItemType.TYPE_URL, R.drawable.acc_cancel_share), true);
        this.addItem(R.id.layout_account_question, new Item("常见问题", "", AppConstants.getWebHost() + config.getFaqPath(), ItemType.TYPE_URL, R.drawable.acc_question), true);
        this.addItem(R.id.layout_account_feedback, new Item("意见反馈", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_feedback), true);
        this.addItem(R.id.layout_safety_feedback, new Item("个人信息安全投诉与举报", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_safety_feedback), true);
        this.addItem(R.id.layout_account_safety, new Item("帐号与安全", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_account_safety), true);
        // This row's visibility comes from configuration: it is hidden unless the "cancelshare"
        // flag, read with false as the fallback argument, is true.
        this.addItem(R.id.layout_remove_share, new Item("取消分享", "", "http://static.hotspot.example/wifi/allege_ap_v2/#&page1", ItemType.TYPE_URL, R.drawable.acc_cancel), config.getFlag("cancelshare", false));
        this.addItem(R.id.layout_permission, new Item("权限中心", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_perm), true);
        this.addItem(R.id.layout_account_update, new Item("版本更新", "", "", ItemType.TYPE_NATIVE, R.drawable.acc_update), true);
        this.addItem(R.id.layout_account_privacy, new Item("隐私权政策", "", AppConstants.getPrivacyUrl(), ItemType.TYPE_URL, R.drawable.acc_privacy), true);
        this.addItem(R.id.layout_account_agreement, new Item("软件服务协议", "", AppConstants.getAgreementUrl(), ItemType.TYPE_URL, R.drawable.acc_agreement), true);
        this.addItem(R.id.layout_account_userinfo_collect_explain, new Item("收集个人信息说明", "", AppConstants.getInfoCollectionUrl(), ItemType.TYPE_URL, R.drawable.acc_agreement), true);
        this.addItem(R.id.layout_account_third_services_usage, new Item("第三方服务列表", "", AppConstants.getThirdPartyServicesUrl(), ItemType.TYPE_URL, R.drawable.acc_agreement), true);
    }

    /**
     * Sets the row's icon and title, stores the Item as the view tag and attaches the dispatch
     * listener. Each res id must name a row in page_content_setting containing
     * listitem_account_img and listitem_account_name; otherwise findViewById returns null and the
     * next call throws.
     */
    private void addItem(int res, Item item, boolean visible) {

        View view = rootView.findViewById(res);
        ImageView img = (ImageView) view.findViewById(R.id.listitem_account_img);
        img.setImageResource(item.iconRes);

        TextView name = (TextView) view.findViewById(R.id.listitem_account_name);
        name.setText(item.title);
        view.setTag(item);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The Item is read back from the clicked view's tag, so the row that was tapped
                // decides which branch runs.
                Item item = (Item) view.getTag();
                if (item.type == ItemType.TYPE_NATIVE) {
                    if (item.title.equalsIgnoreCase("意见反馈")) {
                        AnalyticsAgent.getInstance().onEvent("settingFeedbackClick");
                        // 启动反馈页面
                        Intent intent = new Intent(AccountSettingPage.this.activity, FeedbackActivity.class);
                        AccountSettingPage.this.activity.startActivity(intent);
                    } else if (item.title.equalsIgnoreCase("版本更新")) {
                        AnalyticsAgent.getInstance().onEvent("settingUpdateClick");
                        // 检查更新
                        Toast.makeText(AccountSettingPage.this.activity, "正在检查版本...", Toast.LENGTH_SHORT).show();
                        UpgradeAgent.getInstance(AccountSettingPage.this.activity).update(true, true);
                    } else if (item.title.equalsIgnoreCase("个人信息安全投诉与举报")) {
                        Intent intent = new Intent(AccountSettingPage.this.activity, FeedbackActivity.class);
                        // Opens the same FeedbackActivity as the plain feedback row; the "type"
                        // extra set to "3" is the only difference between the two.
                        intent.putExtra("type", "3");
                        AccountSettingPage.this.activity.startActivity(intent);
                    } else if (item.title.equalsIgnoreCase("帐号与安全")) {
                        Intent intent = new Intent(AccountSettingPage.this.activity, AccountSafeActivity.class);
                        AccountSettingPage.this.activity.startActivity(intent);
                    } else if (item.title.equalsIgnoreCase("权限中心")) {
                        // Any exception while starting PermissionsActivity is printed and
                        // swallowed, so the tap then has no visible effect.
                        try {
                            Intent intent = new Intent(AccountSettingPage.this.activity, PermissionsActivity.class);
                            AccountSettingPage.this.activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (item.title.equalsIgnoreCase("个人热点认领")) {
                        // The share screen opens only when the callback reports every requested
                        // permission granted; a denial ends the tap silently.
                        shareHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean allGranted) {
                                if (allGranted) {
                                    Intent intent = new Intent(AccountSettingPage.this.activity, ShareWifiActivity.class);
                                    AccountSettingPage.this.activity.startActivity(intent);
                                }
                            }
                        }, PermissionHelper.requiredPermissions);
                    }
                } else if (item.type == ItemType.TYPE_URL) {

                    if (item.title.equalsIgnoreCase("钱包")
                            && isAppInstalled(AccountSettingPage.this.activity.getApplicationContext(), "com.shengpay.mobile.wallet")) {
                        AnalyticsAgent.getInstance().onEvent("settingWalletClick");
                        openApp(AccountSettingPage.this.activity.getApplicationContext(), "com.shengpay.mobile.wallet");
                    } else if (item.title.equalsIgnoreCase("积点商城")) {
                        // A tap while a fetch from this row is still running returns here, so this
                        // listener starts at most one fetch at a time.
                        if (pointLoading) {
                            return;
                        }
                        pointLoading = true;
                        AnalyticsAgent.getInstance().onEvent("settingPointClick");

                        // 启动网页
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {

                                // fetchUserInfo runs off the UI thread; only a result of 1 opens
                                // the mall, and any other value shows the retry toast instead.
                                int ret = AccountManager.getInstance().fetchUserInfo(AccountSettingPage.this.activity.getApplicationContext());
                                if (ret == 1) {
                                    AccountSettingPage.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The URL comes from the profile after the fetch, not
                                            // from item.url, so the mall opens with the value the
                                            // fetch just stored in pointMarketUrl.
                                            UserProfile profile = AccountManager.getInstance().getUserInfo();
                                            String city = profile.pointMarketUrl;
                                            Intent intent = new Intent(AccountSettingPage.this.activity, WebActivity.class);
                                            intent.putExtra(AppConstants.EXTRA_WEB_TITLE, "积点商城");
                                            intent.putExtra(AppConstants.EXTRA_WEB_URL, city);
                                            AccountSettingPage.this.activity.startActivity(intent);
                                        }
                                    });
                                } else {
                                    AccountSettingPage.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(AccountSettingPage.this.activity, "商城打开失败，请重试...", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Cleared on the background thread right after posting, whatever
                                // the result, so a new tap can start another fetch even before the
                                // posted Runnable has run.
                                pointLoading = false;
                            }
                        });
                    } else {

                        // Url rows other than the point mall reach this branch; among the rows
                        // initItems adds, only the FAQ row logs an event before WebActivity opens
                        // with the row's own title and url.
                        if (item.title.equalsIgnoreCase("常见问题")) {
                            AnalyticsAgent.getInstance().onEvent("settingFaqClick");
                        } else if (item.title.equalsIgnoreCase("钱包")) {
                            AnalyticsAgent.getInstance().onEvent("settingWalletClick");
                        }

                        // 启动网页
                        Intent intent = new Intent(AccountSettingPage.this.activity, WebActivity.class);
                        intent.putExtra(AppConstants.EXTRA_WEB_TITLE, item.title);
                        intent.putExtra(AppConstants.EXTRA_WEB_URL, item.url);
                        AccountSettingPage.this.activity.startActivity(intent);
                    }
                }
            }
        });

        // Hidden rows still get their tag and listener, so making one visible later needs only a
        // visibility change.
        if (!visible) {
            view.setVisibility(View.GONE);
        }
    }

    private enum ItemType {
        TYPE_URL, TYPE_NATIVE
    }

    /**
     * Row descriptor kept as each row view's tag; its title doubles as the key the click listener
     * dispatches on.
     */
    private class Item {
        public String title;
        public String url;
        public String summary;
        public ItemType type;
        public int iconRes;

        public Item(String title, String summary, String url, ItemType type, int iconRes) {
            this.title = title;
            this.summary = summary;
            this.url = url;
            this.type = type;
            this.iconRes = iconRes;
        }
    }

    /**
     * Guards the point-mall fetch: the click sets it true before the background task starts, and
     * that task sets it false when it ends.
     */
    private boolean pointLoading = false;

    @Override
    public void refreshUserInfo() {
        AnalyticsAgent.getInstance().onEvent("settingOpen");
        UserProfile userInfo = AccountManager.getInstance().getUserInfo();
        // A null or empty nickname shows the placeholder text instead.
        if (userInfo.nickname != null && userInfo.nickname.length() != 0) {
            this.loginText.setText(userInfo.nickname);
        } else {
            this.loginText.setText("未设置昵称");
        }

        // The phone text is whatever getMaskedPhone returns for the profile.
        this.phoneText.setText(userInfo.getMaskedPhone());

        // 等级显示
        if (userInfo.hostType == 2) {
            // Host type 2 gets the merchant label and every other host type the personal one. The
            // level number shown is userInfo.level.
            this.levelText.setText("商户 LV " + userInfo.level);
        } else {
            this.levelText.setText("个人 LV " + userInfo.level);
        }

        // 用户头像动态更新
        if (userInfo.avatarUrl != null && userInfo.avatarUrl.length() > 0) {
            ImageLoader.getInstance().displayImage(userInfo.avatarUrl, this.headView);
        }
    }


    /**
     * 检测包名是否安装
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 启动APP
     */
    private boolean openApp(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            ToastUtils.showToast(context, "APP PACKAGE NAME IS EMPTY");
            return false;
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            // FLAG_ACTIVITY_NEW_TASK is required because the caller passes the application
            // context, not an Activity. getLaunchIntentForPackage returns null for a package with
            // no launcher entry; the NullPointerException from addFlags then lands in the catch
            // and shows the failure toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            ToastUtils.showToast(context, "OPEN APP FAILED");
        }
        return false;
    }

}
