/*
 * Runs a Wi-Fi security check screen for the network passed in the launching intent. While the
 * screen is visible, a ScanEngine host scan runs. Each host it finds raises an online counter,
 * shown under a shimmer effect until the scan ends or onPause stops it. The rescan button starts
 * the checks: startScan resets the result rows, and after a 100 ms delay runScanTasks calls the
 * NetworkChecker checks one after another. For each check it posts a start message and a result
 * message to mHandler, which updates that row's icon and text. Back navigation cancels the
 * checker, and onDestroy drops any queued messages.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.config.ConfigurationManager;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Hybrid.struct.TInitConfig;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.ResultInfo;
import com.melrara.wifimaster.Native.engine.lanscan.ScanCallback;
import com.melrara.wifimaster.Native.engine.lanscan.ScanEngine;
import com.melrara.wifimaster.Native.engine.security.NetworkChecker;
import com.melrara.wifimaster.R;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.melrara.wifimaster.util.ThreadUtils;

import java.math.BigDecimal;

public class SecurityScanActivity extends BaseActivity {
    private Button mButtonRescan;
    private TextView mTextDnsResult;
    private TextView mTextArpResult;
    private TextView mTextEncryptResult;
    private TextView mTextOverlayResult;
    private TextView mTextGatewayResult;
    private ImageView mImageDnsResult;
    private ImageView mImageArpResult;
    private ImageView mImageEncryptResult;
    private ImageView mImageOverlayResult;
    private ImageView mImageGatewayResult;
    private ShimmerTextView mTextViewOnlineCount;
    private View mViewScanAnimtion;

    /**
     * Row icon states (0, 12, 13) and message codes (1 to 11) are distinct values in one int
     * range: updateResultIcon compares against the states and handleMessage switches on the codes,
     * so any new value should stay distinct from both sets.
     */
    private final int stateLoading = 0;
    private final int msgDnsStart = 1;
    private final int msgDnsResult = 2;
    private final int msgArpStart = 3;
    private final int msgArpResult = 4;
    private final int msgEncryptStart = 5;
    private final int msgEncryptResult = 6;
    private final int msgOverlayStart = 7;
    private final int msgOverlayResult = 8;
    private final int msgGatewayStart = 9;
    private final int msgGatewayResult = 10;
    private final int msgScanFinish = 11;
    private final int stateAbnormal = 12;
    private final int stateNormal = 13;
    /**
     * Hosts reported by the current ScanEngine run; onResume resets it so each visit counts from
     * zero.
     */
    private int mTempOnlineCount = 0;
    private Shimmer mShimmer;
    /**
     * Created once in onCreate and reused by every rescan; runScanTasks resets it at the start of
     * each run, and back navigation cancels it.
     */
    private NetworkChecker mChecker;
    /**
     * A fresh engine replaces this on each onResume; it is null until the first onResume, hence
     * the null checks before stop().
     */
    private ScanEngine mEngine;
    /**
     * Read from the launching intent; onCreate dereferences its ssid, so an intent without
     * AppConstants.EXTRA_WIFI_INFO makes getSerializableExtra return null and onCreate throw
     * NullPointerException.
     */
    private TWifiInfo mWifiInfo;

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.getInstance().onEvent("wifiSecurityOpen");
        mTempOnlineCount = 0;
        mTextViewOnlineCount.setText("正在查找在线人数");
        mShimmer = new Shimmer();
        mShimmer.setDuration(3000L);
        mTextViewOnlineCount.setReflectionColor(ContextCompat.getColor(this, R.color.white));
        // The shimmer runs for as long as the host scan does; one of the two terminal callbacks
        // below cancels it.
        mShimmer.start(mTextViewOnlineCount);
        mEngine = new ScanEngine(this);
        mEngine.start(new ScanCallback() {
            @Override
            public void onScanDone() {
                // Both terminal callbacks stop the shimmer and set the text to plain white,
                // leaving the last count shown.
                mShimmer.cancel();
                mTextViewOnlineCount.setTextColor(Color.WHITE);
            }

            @Override
            public void onScanCancelled() {
                mShimmer.cancel();
                mTextViewOnlineCount.setTextColor(Color.WHITE);

            }

            @Override
            public void onHostFound(String ip, String mac, String hostname) {
                // Pre-increment so the first host found shows 1; the text is rewritten with the
                // running total on each hit.
                mTextViewOnlineCount.setText("当前在线人数" + (++mTempOnlineCount) + "人");
            }
        });
    }

    @Override
    protected void onPause() {
        // The count of this visit ends here; onResume starts a new scan.
        if (mEngine != null) {
            mEngine.stop();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Stops both the host scan and the checks, and re-enables the rescan button, before the
        // default back handling finishes the activity.
        if(mEngine != null){
            mEngine.stop();
        }
        mChecker.cancel();
        mButtonRescan.setEnabled(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes every queued check message so handleMessage does not update views after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan);
        mWifiInfo = (TWifiInfo) getIntent().getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);

        // 设置标题栏
        LinearLayout linearToolbarBack = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        linearToolbarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the checks before finishing; mEngine is not stopped here because
                // finish() leads to onPause, which stops it.
                mChecker.cancel();
                finish();
            }
        });
        TextView textToolbarTitle = (TextView) findViewById(R.id.txt_toolbar_title);
        textToolbarTitle.setText("安全检测");

        //初始化其他组件
        mViewScanAnimtion = findViewById(R.id.anim_drawable_scan);

        // 初始化WiFi信息块
        ImageView wifiImage = (ImageView) findViewById(R.id.img_securityscan_head);
        TextView textWifiName = (TextView) findViewById(R.id.txt_securityscan_name);
        // mWifiInfo must be non-null here; see the field comment.
        textWifiName.setText(mWifiInfo.ssid);
        // 检测项目显示控件
        mImageDnsResult = (ImageView) findViewById(R.id.img_securityscan_dnsresult);
        mImageArpResult = (ImageView) findViewById(R.id.img_securityscan_arpresult);
        mImageEncryptResult = (ImageView) findViewById(R.id.img_securityscan_encryptresult);
        mImageOverlayResult = (ImageView) findViewById(R.id.img_securityscan_overlayresult);
        mImageGatewayResult = (ImageView) findViewById(R.id.img_securityscan_gatewayresult);
        //重新检测按钮
        mButtonRescan = (Button) findViewById(R.id.btn_security_rescan);
        // The checks run only when this button is tapped; none of the lifecycle methods start
        // them.
        mButtonRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("wifiSecurityScanClick");
                startScan();
            }
        });
        //在线人数显示控件
        mTextViewOnlineCount = (ShimmerTextView) findViewById(R.id.txt_security_online);
        mTextViewOnlineCount.setText("");
        // 常见问题按钮
        Button btn = (Button) findViewById(R.id.btn_security_risk);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("wifiSecurityFaqClick");
                Intent intent = new Intent(SecurityScanActivity.this, WebActivity.class);
                intent.putExtra(AppConstants.EXTRA_WEB_TITLE ,"常见问题");
                ConfigurationManager mgr = ConfigurationManager.getInstance(SecurityScanActivity.this);
                // Falls back to a newly built TInitConfig when no "init" config object is
                // available, so a FAQ path can still be read.
                TInitConfig config = (TInitConfig) mgr.getConfigObject("init");
                if (config == null) {
                    config = new TInitConfig(SecurityScanActivity.this);
                }
                intent.putExtra(AppConstants.EXTRA_WEB_URL, AppConstants.getWebHost() + config.getFaqPath());
                startActivity(intent);
            }
        });

        //检测工具初始化
        mChecker = new NetworkChecker(this);
        mTextDnsResult = (TextView) findViewById(R.id.txt_securityscan_dnsresult);
        mTextArpResult = (TextView) findViewById(R.id.txt_securityscan_arpresult);
        mTextEncryptResult = (TextView) findViewById(R.id.txt_securityscan_encryptresult);
        mTextOverlayResult = (TextView) findViewById(R.id.txt_securityscan_overlayresult);
        mTextGatewayResult = (TextView) findViewById(R.id.txt_securityscan_gatewayresult);
    }

    /**
     * Disabling the button stops a second tap from starting an overlapping run until msgScanFinish
     * or onBackPressed enables it again.
     */
    private void startScan() {
        mButtonRescan.setEnabled(false);
        mButtonRescan.setText("正在进行安全检测");
        // 显示动画
        mViewScanAnimtion.setVisibility(View.VISIBLE);
        mViewScanAnimtion.startAnimation(createScanAnimation());
        //重置记录项目显示控件
        mImageArpResult.setVisibility(View.INVISIBLE);
        mImageDnsResult.setVisibility(View.INVISIBLE);
        mImageEncryptResult.setVisibility(View.INVISIBLE);
        mImageOverlayResult.setVisibility(View.INVISIBLE);
        mImageGatewayResult.setVisibility(View.INVISIBLE);
        mTextArpResult.setVisibility(View.INVISIBLE);
        mTextDnsResult.setVisibility(View.INVISIBLE);
        mTextEncryptResult.setVisibility(View.INVISIBLE);
        mTextOverlayResult.setVisibility(View.INVISIBLE);
        mTextGatewayResult.setVisibility(View.INVISIBLE);

        // The checks begin 100 ms later through ThreadUtils, after the reset views and the scan
        // animation have been set up.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                runScanTasks();
            }
        }, 100);

    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main looper, and every case runs on the UI thread whatever thread posts the message.
     * Each check has a start case that spins its icon and a result case that reads a ResultInfo
     * from msg.obj and shows green normal or red abnormal text.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            ResultInfo result;

            switch (msg.what) {
                case msgDnsStart:
                    updateResultIcon(mImageDnsResult, stateLoading);
                    break;
                case msgDnsResult:
                    result = (ResultInfo) msg.obj;
                    mTextDnsResult.setVisibility(View.VISIBLE);
                    if (result.success) {
                        mTextDnsResult.setText("正常");
                        mTextDnsResult.setTextColor(ContextCompat.getColor(SecurityScanActivity.this, R.color.greendrak));
                        updateResultIcon(mImageDnsResult, stateNormal);
                    } else {
                        // On failure, result.message is appended as the suspicious DNS address.
                        mTextDnsResult.setText("发现可疑DNS地址:" + result.message);
                        mTextDnsResult.setTextColor(Color.RED);
                        updateResultIcon(mImageDnsResult, stateAbnormal);
                    }
                    break;
                case msgArpStart:
                    updateResultIcon(mImageArpResult, stateLoading);
                    break;
                case msgArpResult:
                    result = (ResultInfo) msg.obj;
                    mTextArpResult.setVisibility(View.VISIBLE);
                    if (result.success) {
                        mTextArpResult.setText("正常");
                        mTextArpResult.setTextColor(ContextCompat.getColor(SecurityScanActivity.this, R.color.greendrak));
                        updateResultIcon(mImageArpResult, stateNormal);
                    } else {
                        mTextArpResult.setText("发现ARP攻击");
                        mTextArpResult.setTextColor(Color.RED);
                        updateResultIcon(mImageArpResult, stateAbnormal);
                    }
                    break;
                case msgEncryptStart:
                    updateResultIcon(mImageEncryptResult, stateLoading);
                    break;
                case msgEncryptResult:
                    result = (ResultInfo) msg.obj;
                    mTextEncryptResult.setVisibility(View.VISIBLE);
                    if (result.success) {
                        mTextEncryptResult.setText("已加密");
                        mTextEncryptResult.setTextColor(ContextCompat.getColor(SecurityScanActivity.this, R.color.greendrak));
                        updateResultIcon(mImageEncryptResult, stateNormal);
                    } else {
                        mTextEncryptResult.setText("未加密");
                        mTextEncryptResult.setTextColor(Color.RED);
                        updateResultIcon(mImageEncryptResult, stateAbnormal);
                    }
                    break;
                case msgOverlayStart:
                    updateResultIcon(mImageOverlayResult, stateLoading);
                    break;
                case msgOverlayResult:
                    result = (ResultInfo) msg.obj;
                    mTextOverlayResult.setVisibility(View.VISIBLE);
                    if (result.success) {
                        // On success, message carries the measured speed as a decimal string; a
                        // non-numeric value makes parseDouble throw NumberFormatException inside
                        // handleMessage.
                        double speed = Double.parseDouble(result.message);

                        // new BigDecimal(double) keeps the exact binary value and then rounds it
                        // half-up to two places. For example, 4.5 shows as 4.50 and, being under
                        // 5, takes the red slow branch; 12.345 is stored slightly below 12.345, so
                        // it shows as 12.34.
                        BigDecimal speedDecimal = new BigDecimal(speed);
                        if (speed < 5) {
                            mTextOverlayResult.setText("网速慢:" + speedDecimal.setScale(2, BigDecimal.ROUND_HALF_UP) + "kb/s");
                            mTextOverlayResult.setTextColor(Color.RED);
                            updateResultIcon(mImageOverlayResult, stateAbnormal);
                        } else {
                            mTextOverlayResult.setText("网速很快:" + speedDecimal.setScale(2, BigDecimal.ROUND_HALF_UP) + "kb/s");
                            mTextOverlayResult.setTextColor(ContextCompat.getColor(SecurityScanActivity.this, R.color.greendrak));
                            updateResultIcon(mImageOverlayResult, stateNormal);
                        }

                    } else {
                        mTextOverlayResult.setText("网络不通");
                        mTextOverlayResult.setTextColor(Color.RED);
                        updateResultIcon(mImageOverlayResult, stateAbnormal);
                    }
                    break;
                case msgGatewayStart:
                    updateResultIcon(mImageGatewayResult, stateLoading);
                    break;
                case msgGatewayResult:
                    result = (ResultInfo) msg.obj;
                    mTextGatewayResult.setVisibility(View.VISIBLE);
                    if (result.success) {
                        mTextGatewayResult.setText("正常");
                        mTextGatewayResult.setTextColor(ContextCompat.getColor(SecurityScanActivity.this, R.color.greendrak));
                        updateResultIcon(mImageGatewayResult, stateNormal);
                    } else {
                        // result.message is inserted into the sentence unchanged, between the two
                        // fixed parts.
                        mTextGatewayResult.setText("发现" + result.message + "非安全端口");
                        mTextGatewayResult.setTextColor(Color.RED);
                        updateResultIcon(mImageGatewayResult, stateAbnormal);
                    }
                    break;
                // Ends a run: it removes the sliding scan animation and restores the button's
                // label and enabled state.
                case msgScanFinish:
                    mViewScanAnimtion.setVisibility(View.GONE);
                    mViewScanAnimtion.clearAnimation();
                    mButtonRescan.setEnabled(true);
                    mButtonRescan.setText("重新检测");
                    break;
            }

        }
    };

    /**
     * Builds a repeating scan cycle. The slide loaded from anim_sliding_repeat has its duration
     * forced to 1800 ms, overriding whatever the resource sets. The fade from opaque to
     * transparent starts at 1200 ms and lasts 600 ms, so the view fades out over the last third of
     * each slide. Both animations repeat indefinitely until msgScanFinish clears them.
     */
    private AnimationSet createScanAnimation() {
        // 滑动动画
        AnimationSet animationSet = null;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_sliding_repeat);
        animation.setDuration(1800);
        animation.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);

        animationSet = new AnimationSet(this, null);

        // 设置渐变动画
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setInterpolator(this, android.R.anim.accelerate_interpolator);
        alphaAnimation.setDuration(600);
        alphaAnimation.setStartOffset(1200);
        alphaAnimation.setRepeatMode(Animation.RESTART);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        alphaAnimation.setRepeatMode(Animation.RESTART);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);

        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * Runs the five checks strictly in sequence, each bracketed by a start message and a result
     * message that carries its ResultInfo. Because mHandler handles messages in the order they
     * were sent, each row's spinner appears before its result and the rows fill top to bottom.
     * reset() runs first, so a rescan starts from a cleared checker.
     */
    private void runScanTasks() {
        ResultInfo result;
        int onlineCount;
        mChecker.reset();

        mHandler.sendEmptyMessage(msgDnsStart);
        result = mChecker.checkDns();
        mHandler.sendMessage(mHandler.obtainMessage(msgDnsResult, result));
        mHandler.sendEmptyMessage(msgArpStart);
        result = mChecker.checkGatewayArp();
        mHandler.sendMessage(mHandler.obtainMessage(msgArpResult, result));
        mHandler.sendEmptyMessage(msgEncryptStart);
        // Keeps the encryption row's spinner showing for one second before checkSecurity runs.
        pauseFor(1000);
        result = mChecker.checkSecurity();
        mHandler.sendMessage(mHandler.obtainMessage(msgEncryptResult, result));
        mHandler.sendEmptyMessage(msgOverlayStart);
        result = mChecker.measureSpeed();
        mHandler.sendMessage(mHandler.obtainMessage(msgOverlayResult, result));
        mHandler.sendEmptyMessage(msgGatewayStart);
        result = mChecker.scanHosts();
        mHandler.sendMessage(mHandler.obtainMessage(msgGatewayResult, result));
        // The ARP entry count is computed last and sent as the payload of the finish message.
        onlineCount = mChecker.countArpEntries();
        mHandler.sendMessage(mHandler.obtainMessage(msgScanFinish, onlineCount));
    }

    /**
     * Sleeps the calling thread. An interrupt is only printed, so it cuts the pause short without
     * re-setting the interrupt flag, and the scan then continues.
     */
    private void pauseFor(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the loading state changes visibility, and it starts a repeating linear rotation on the
     * icon. The normal and abnormal states stop that rotation and swap in the result drawable,
     * leaving visibility as the earlier loading call set it. Any other state value does nothing.
     */
    private void updateResultIcon(ImageView imageview, int state) {
        Animation anim;
        if (state == stateAbnormal) {
            imageview.clearAnimation();
            imageview.setImageResource(R.drawable.indicator_safecheck_unusual);
        } else if (state == stateNormal) {
            imageview.clearAnimation();
            imageview.setImageResource(R.drawable.indicator_safecheck_normal);
        } else if (state == stateLoading) {
            imageview.setVisibility(View.VISIBLE);
            anim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
            imageview.setImageResource(R.drawable.indicator_safecheck_loading);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            anim.setInterpolator(this, android.R.anim.linear_interpolator);
            imageview.startAnimation(anim);
        }
    }

}
