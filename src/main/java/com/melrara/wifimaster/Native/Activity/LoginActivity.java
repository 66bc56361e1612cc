/*
 * Runs the login screen: a three-page hint carousel that advances by itself, above a two-page
 * frame that switches between a login button and a waiting view. A login first needs acceptance of
 * the user agreement, which is checked through WkServer.isAgree. Accepting triggers app
 * initialization, and its completion returns through onNewIntent. The login request itself goes
 * out through wkApi. A token then arrives through WkEntryActivity, which onResume checks.
 * startLogin registers that token on a background thread and, on success, opens MainActivity. The
 * shared handler carries every background and Timer result back to the main thread, and onDestroy
 * and onPause clear it.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bluefay.log.Logger;
import com.bluefay.material.MaterialProgressDialog;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.WkServer;
import com.elbebex.sdk.openapi.IWkAPI;
import com.elbebex.sdk.openapi.WkAPIFactory;
import com.elbebex.sdk.openapi.WkSDKParams;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Base.WkAppNoInstalled;
import com.melrara.wifimaster.Base.WkEntryActivity;
import com.melrara.wifimaster.Native.Activity.View.ViewPager.CustomViewPager;
import com.melrara.wifimaster.Native.Activity.View.ViewPager.ViewPagerAdapter;
import com.melrara.wifimaster.Native.Activity.dialog.AgreementDialog;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.XCircleIndicator;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 登录页面
 */
public class LoginActivity extends BaseCompatActivity implements View.OnLayoutChangeListener {

    private String TAG = "LoginActivity";
    private AtomicInteger counter = new AtomicInteger(0);

    /**
     * Created in onCreate and released in onDestroy. Between those calls it checks whether the
     * external app is installed and sends the login request.
     */
    private IWkAPI wkApi;

    private XCircleIndicator indicator;
    /**
     * frameViewPager holds two pages: index 0 has the login button and licence link, and index 1
     * has the progress and waiting views. Swiping is disabled, so only code moves it between them.
     */
    private CustomViewPager frameViewPager, hintViewPager;
    private ProgressBar progressBar;
    private TextView waitingText;
    private ImageView failImage;
    private View mainLayout;

    /**
     * Written by onPageSelected and restored in onResume, so the carousel keeps its page across a
     * pause.
     */
    private int currentHintPage;
    /**
     * Read once in onCreate and used by onLayoutChange as the height-change threshold.
     */
    private int screenHeight;
    private AgreementDialog agreementDialog;
    private bluefay.app.AlertDialog privacyDialog;

    /**
     * Each run of this task is scheduled once, with no period. Continuous rotation comes from
     * onPageSelected scheduling a fresh task after every page change.
     */
    private TimerTask autoScrollTask;
    private Timer timer;

    private MaterialProgressDialog progressDialog;


    /**
     * Cancels any showing instance, creates the dialog only on first use, then reuses it. The back
     * key is consumed and turned into the exit confirmation, so the dialog cannot be dismissed by
     * back alone. It is not shown while the activity is finishing.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        if (progressDialog == null) {
            progressDialog = new MaterialProgressDialog(LoginActivity.this);
            progressDialog.setMessage("正在初始化热点主人信息");
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Logger.debug("xxxx....KEYCODE_BACK");
                        showExitConfirm();
                        return true;
                    }
                    return false;
                }
            });
        }
        if (!isFinishing()) {
            progressDialog.show();

        }
    }

    /**
     * The instance is kept after cancel so showProgressDialog and onBackPressed can keep referring
     * to it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Runs on the Timer thread, so it posts the page change to the handler instead of touching the
     * pager directly.
     */
    private class AutoScrollTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Wraps around the three hint pages: from page 2, (2 + 1) % 3 = 0 returns to
                    // the first page.
                    hintViewPager.setCurrentItem((hintViewPager.getCurrentItem() + 1) % 3, true);
                }
            });
        }
    }

    /**
     * Restores the hint page and registers the keyboard layout listener. It then takes any pending
     * token that WkEntryActivity holds. A null or empty token is ignored, and a non-empty one
     * starts the login.
     */
    @Override
    public void onResume() {
        AnalyticsAgent.getInstance().onEvent("loginPageOpen");
        hintViewPager.setCurrentItem(currentHintPage);
        mainLayout.addOnLayoutChangeListener(this);
        super.onResume();
        if (WkEntryActivity.isHandled()) {
            String token = WkEntryActivity.consumePendingData();
            if (!TextUtils.isEmpty(token)) {
                startLogin(token);
            }
        }

    }

    /**
     * A relaunch carrying initProcess equal to INIT_PROCESS_DONE continues straight to the
     * external-app login. A missing extra reads as 0 and skips that step. The progress dialog
     * shown after agreeing is dismissed in every case.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("xxxx...onNewIntent");
        if (intent != null && intent.getExtras() != null) {
            final int fromProcess = intent.getIntExtra("initProcess", 0);
            if (fromProcess == WifiMasterApplication.INIT_PROCESS_DONE) {
                Logger.debug("xxxx...INIT_PROCESS succ");
                loginViaWkApp();
            }
        }
        dismissProgressDialog();
    }


    // 初始化用户协议对话框
    private void initAgreementDialog() {
        if (agreementDialog == null) {
            agreementDialog = new AgreementDialog(LoginActivity.this);
            agreementDialog.setListener(new AgreementDialog.OnAgreeListener() {
                @Override
                public void onAgree() {
                    WkApplication.getServer().init();
                    Message msg = Message.obtain();
                    msg.what = WifiMasterApplication.MSG_INIT_PROCESS;
                    WkApplication.dispatch(msg);
                    showProgressDialog();
                }

                @Override
                public void onDisagree() {
                    showPrivacyDialog();
                }
            });
        }
    }

    /**
     * Built at most once and reused. The positive button reopens the agreement dialog for another
     * chance. The negative button dispatches message 4371 and closes the screen.
     */
    private void showPrivacyDialog() {
        if (privacyDialog == null && !isFinishing()) {
            bluefay.app.AlertDialog.Builder builder = new bluefay.app.AlertDialog.Builder(LoginActivity.this);
            builder.setTitle(R.string.agreement_warmlytip);
            builder.setMessage(R.string.agreement_forsure_content);
            builder.setPositiveButton(R.string.agreement_for_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (agreementDialog != null) {
                        agreementDialog.show();
                    }
                }
            });
            builder.setNegativeButton(R.string.agreement_for_nosure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = Message.obtain();
                    msg.what = 4371;
                    WkApplication.dispatch(msg);
                    finish();
                }
            });
            privacyDialog = builder.create();
        }
        if (!isFinishing() && privacyDialog != null) {
            privacyDialog.show();
        }
    }

    /**
     * Returns true only when agreement is already recorded. Otherwise it shows the agreement
     * dialog and returns false, so callers must not proceed; the flow continues later from
     * onAgree.
     */
    private boolean checkAgreed() {
        boolean bAgreed = false;
        if (!WkServer.isAgree()) {
            if (agreementDialog == null) {
                initAgreementDialog();
            }
            agreementDialog.show();
        } else {
            bAgreed = true;
        }
        return bAgreed;
    }

    /**
     * Releases the API, stops the Timer so no auto-scroll task fires, and drops pending posts so
     * background results do not touch the destroyed views.
     */
    @Override
    public void onDestroy() {
        wkApi.onRelease();
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * handleMessage is empty; the handler is used only to post runnables. It is created with the
     * activity, on the main thread, so posted code runs on the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Clears pending posts as soon as the activity is finishing, earlier than onDestroy would.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById, and both pagers must exist before the
        // first auto-scroll fires 5000 ms later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        wkApi = WkAPIFactory.createIWkAPI(this);
        mainLayout = findViewById(R.id.layout_login_main);
        screenHeight = AppUtils.getScreenHeight(this);
        initHintPager();
        initLoginPager();
        autoScrollTask = new AutoScrollTask();
        timer = new Timer();
        timer.schedule(autoScrollTask, 5000);

        initAgreementDialog();
        // On a first launch this pops the agreement dialog immediately; the return value is not
        // needed here.
        checkAgreed();
    }

    /**
     * Inflates the same layout three times and fills each copy with different text and an icon.
     * The page count of 3 must match the modulo in AutoScrollTask.
     */
    private void initHintPager() {
        ArrayList<View> viewContainter = new ArrayList<>();
        View firstView = LayoutInflater.from(this).inflate(R.layout.pager_login_top_view, null);
        View secondView = LayoutInflater.from(this).inflate(R.layout.pager_login_top_view, null);
        View thirdView = LayoutInflater.from(this).inflate(R.layout.pager_login_top_view, null);

        TextView title1 = (TextView) firstView.findViewById(R.id.txt_main_Hint1);
        TextView tip1 = (TextView) firstView.findViewById(R.id.txt_main_Hint2);
        ImageView icon1 = (ImageView) firstView.findViewById(R.id.img_main_Hint);

        TextView title2 = (TextView) secondView.findViewById(R.id.txt_main_Hint1);
        TextView tip2 = (TextView) secondView.findViewById(R.id.txt_main_Hint2);
        ImageView icon2 = (ImageView) secondView.findViewById(R.id.img_main_Hint);

        TextView title3 = (TextView) thirdView.findViewById(R.id.txt_main_Hint1);
        TextView tip3 = (TextView) thirdView.findViewById(R.id.txt_main_Hint2);
        ImageView icon3 = (ImageView) thirdView.findViewById(R.id.img_main_Hint);

        title1.setText("分享改变世界");
        tip1.setText("每一个善举都会带来回报");
        icon1.setImageResource(R.drawable.walkthrough1);
        title2.setText("点亮你的热点");
        tip2.setText("让你的热点与众不同");
        icon2.setImageResource(R.drawable.walkthrough2);
        title3.setText("了解你的小世界");
        tip3.setText("看看可能与你擦肩而过的朋友");
        icon3.setImageResource(R.drawable.walkthrough3);

        viewContainter.add(firstView);
        viewContainter.add(secondView);
        viewContainter.add(thirdView);

        hintViewPager = (CustomViewPager) findViewById(R.id.viewpager_login_hint);
        hintViewPager.setAdapter(new ViewPagerAdapter(viewContainter));

        // Returning false leaves the touch unconsumed, so the pager still handles swipes.
        hintViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        hintViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Fires for both automatic and manual changes. It keeps the indicator in sync and
            // restarts the 5-second countdown. A new task is created because a cancelled TimerTask
            // cannot be scheduled again.
            @Override
            public void onPageSelected(int position) {
                currentHintPage = position;
                indicator.setCurrentPage(position);
                // 手动切换后重新计时自动翻页
                autoScrollTask.cancel();
                autoScrollTask = new AutoScrollTask();
                timer.schedule(autoScrollTask, 5000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        indicator = (XCircleIndicator) findViewById(R.id.indicator_login);
        // Sizes the indicator to the three hint pages and starts it at the first dot.
        indicator.initData(viewContainter.size(), 0);
        indicator.setCurrentPage(0);
        hintViewPager.setCurrentItem(0);
    }

    /**
     * Wires page 0's login and licence buttons and keeps references to page 1's progress widgets,
     * which startLogin reconfigures.
     */
    private void initLoginPager() {
        ArrayList<View> viewContainter = new ArrayList<>();
        View firstView = LayoutInflater.from(this).inflate(R.layout.pager_login_bottom_view1, null);
        View thirdView = LayoutInflater.from(this).inflate(R.layout.pager_login_bottom_view3, null);

        viewContainter.add(firstView);
        viewContainter.add(thirdView);

        frameViewPager = (CustomViewPager) findViewById(R.id.viewpager_login_frame);
        frameViewPager.setAdapter(new ViewPagerAdapter(viewContainter));
        frameViewPager.setScrollable(false);

        firstView.findViewById(R.id.login_btn_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("loginBtnClick");
                // When agreement is missing, checkAgreed has already shown the dialog, so the
                // click does nothing further.
                if (checkAgreed()) {
                    loginViaWkApp();
                }
            }
        });

        firstView.findViewById(R.id.btn_login_licence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("licenceClick");
                openLicence();
            }
        });

        progressBar = (ProgressBar) thirdView.findViewById(R.id.progressBar_login);
        waitingText = (TextView) thirdView.findViewById(R.id.waiting_login);
        failImage = (ImageView) thirdView.findViewById(R.id.img_login_fail);
        // Returns to the login button. startLogin disables this view while a login is in progress,
        // so the tap only works outside a login.
        waitingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frameViewPager.setCurrentItem(0, false);
            }
        });
    }

    /**
     * Opens the bundled licence page in WebActivity, flagged as a local file.
     */
    private void openLicence() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra(AppConstants.EXTRA_WEB_TITLE, "用户许可协议");
        intent.putExtra(AppConstants.EXTRA_WEB_URL, "file:///android_asset/licence.html");
        intent.putExtra(AppConstants.EXTRA_LOCAL_FILE, true);
        startActivity(intent);
    }

    /**
     * Marks the application ready. It then checks isFinishing on a background thread and posts the
     * switch to MainActivity, tab 1, back to the main thread.
     */
    private void initAndEnterMain() {
        ((WifiMasterApplication) getApplication()).onAppReady();
        ThreadUtils.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    openMainActivity(1);
                                                }
                                            });
                                        }
                                    }
        );
    }

    // 软键盘弹出时隐藏引导页，收起时再显示
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares the old and new bottom against a quarter of the screen height. For example,
        // with a height of 1920 the threshold is 480. A bottom dropping from 1800 to 1000 (a
        // shrink of 800) hides the carousel, and the reverse growth shows it again. A zero bottom,
        // as on a first layout, is ignored.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > screenHeight / 4)) {
            hintViewPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > screenHeight / 4)) {
            hintViewPager.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the external app installed, it sends a login request with scope BASE and this app's
     * identity. Without it, it opens the WkAppNoInstalled screen.
     */
    private void loginViaWkApp() {
        if (wkApi.isWkAppInstalled()) {
            WkSDKParams params = new WkSDKParams("login");
            params.mAppId = "YOUR_APP_ID";
            params.mAppName = "热点主人";
            params.mScope = "BASE";
            params.mPackageName = "com.melrara.wifimaster";
            params.mAppIcon = "http://cdn.example/indiana/static/v0/imgs/apk_icon.png";
            wkApi.sendReq(params);
        } else {
            Intent intent = new Intent(this, WkAppNoInstalled.class);
            startActivity(intent);
        }
    }

    /**
     * Switches to the waiting page and resets it: hides the failure image, sets small gray
     * "logging in" text and disables tapping. It then registers the token off the main thread. The
     * true return value is fixed; the actual outcome arrives later through posts to the handler.
     */
    private boolean startLogin(final String token) {
        frameViewPager.setCurrentItem(1, false);
        failImage.setVisibility(View.GONE);
        waitingText.setTextSize(10f);
        waitingText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_gray));
        waitingText.setText("登录中");
        waitingText.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 500 ms pause runs on the background thread. An interruption is only
                    // printed, and registration goes ahead anyway.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (AccountManager.getInstance().registerUser(getApplicationContext(), token)) {
                    AnalyticsAgent.getInstance().onEvent("loginSuccess");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            initAndEnterMain();
                        }
                    });
                } else {
                    AnalyticsAgent.getInstance().onEvent("loginFailed");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the activity is finishing. Otherwise it shows a
                            // login-failed alert and returns the frame to the login button so the
                            // user can retry.
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.setTitle("登录失败");
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                frameViewPager.setCurrentItem(0, false);
                            }
                        }
                    });
                }
            }
        });
        return true;
    }

    /**
     * The tab index is passed as a String extra. finish() removes the login screen, so back from
     * MainActivity does not return here.
     */
    public void openMainActivity(int selectedTab) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(AppConstants.EXTRA_PAGE_INDEX, String.valueOf(selectedTab));
        startActivity(intent);
        finish();
    }

    /**
     * Confirming dispatches message 4374 to the application and closes the screen. Cancelling only
     * dismisses the dialog. The dialog is not shown while finishing.
     */
    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Message msg = Message.obtain();
                msg.what = 4374;
                WkApplication.dispatch(msg);
                finish();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("提示");
        builder.setMessage("确定现在退出应用？");
        AlertDialog dialog = builder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling applies only when agreement is recorded and no initialization
        // progress dialog is showing. Before agreeing, or during initialization, back asks for
        // confirmation instead.
        if ((WkServer.isAgree()) && (progressDialog == null || !progressDialog.isShowing())) {
            super.onBackPressed();
            return;
        }
        Logger.debug("xxxx...onBackPressed showExitDialog");
        showExitConfirm();
    }

}
