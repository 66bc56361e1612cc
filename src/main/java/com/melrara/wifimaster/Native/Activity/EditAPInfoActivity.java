/*
 * Edits a hotspot's public profile (logo, display name, store category, address and a social or
 * homepage link) and shows its certification status. The launching intent supplies a serialized
 * TWifiInfo, which is copied into an untouched snapshot and then refreshed from DataInterface on a
 * background thread. Each row opens a dialog, popup or another activity, and the results are
 * written back into the working wifiInfo, mostly through onActivityResult. Background work hands
 * results to the UI thread through the shared handler, which onDestroy clears. Saving uploads a
 * newly cropped logo first, then submits everything through modifyWifiInfo; leaving compares the
 * working copy against the snapshot to decide whether to prompt.
 */
package com.melrara.wifimaster.Native.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.config.ConfigurationManager;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Hybrid.struct.TInitConfig;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.UserSettings;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.Native.data.location.RegionLookup;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectImagePopup;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectUrlPopup;
import com.melrara.wifimaster.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.melrara.wifimaster.TheThird.CropImage.CropActivity;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class EditAPInfoActivity extends BaseActivity {
    private CircleImageView headImage;
    private TextView nameText;
    private TextView typeText;
    private TextView addressText;
    private ImageView socialImage;

    private RelativeLayout homePageLayout;
    private SelectImagePopup photoPopup;

    private SelectUrlPopup platformPopup;
    private TextView authText;

    private RelativeLayout authLayout;

    /**
     * Fixed file under the app root directory. The camera writes the full-size photo here, and
     * CropActivity is then given this same path; it is assigned in onCreate.
     */
    private String headPath;
    /**
     * Path of the cropped logo returned by CropActivity. Empty means no new logo, so saveWifiInfo
     * uploads only when this is non-empty.
     */
    private String cropPath;

    private WaitingDialog progressDialog;

    /**
     * Working copy that every edit mutates and that saveWifiInfo submits; passed as-is to the map,
     * auth and preview screens.
     */
    private TWifiInfo wifiInfo;
    /**
     * Snapshot made with the copy constructor and used only by hasChanges; it is replaced together
     * with wifiInfo when the server copy arrives, so the reloaded data counts as unchanged.
     */
    private TWifiInfo originalWifiInfo;

    private PermissionHelper permissionHelper;

    /**
     * Certification status: first the cached value from DataInterface, then the network value,
     * then whatever WifiAuthActivity returns; also sent to that activity as the "authStatus"
     * extra.
     */
    private UserSettings authStatus;

    /**
     * Platform kinds offered for the homepage link; getPlatformCode maps them to the numeric codes
     * 1 to 6 stored in wifiInfo.socialType, and TYPE_UNKNOWN falls to 0.
     */
    private enum PlatformType {
        TYPE_UNKNOWN,
        TYPE_QQ,
        TYPE_SINAWEIBO,
        TYPE_FACEBOOK,
        TYPE_BAIDUNUOMI,
        TYPE_DAZHONGDIANPING,
        TYPE_MEITUAN
    }

    /**
     * Display data for one platform: title, help text, input hint, logo drawable and type.
     * toString returns the name so list adapters can show it directly.
     */
    private class PlatformInfo{
        public PlatformInfo(String name,String info,String urlhint,int logoId,PlatformType type){
            this.name = name;
            this.logoId = logoId;
            this.type = type;
            this.info = info;
            this.urlHint = urlhint;
        }

        @Override
        public String toString(){
            return name;
        }

        public String name;
        public String info;
        public String urlHint;
        public final int logoId;
        public PlatformType type;
    }

    //名称
    private final int requestEditName = 0;
    //拍照
    private final int requestTakePhoto = 2;
    //相册
    private final int requestPickPhoto = 3;
    //位置
    private final int requestLocation = 4;
    //裁剪
    private final int requestCrop = 5;
    //认证
    private final int requestAuth = 6;


    /**
     * Created along with the activity on the main thread, so runnables posted from background
     * threads run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();



    @Override
    public void onDestroy(){
        // Drops pending posts from reloadWifiInfo, saveWifiInfo and loadAuthStatus so they cannot
        // update views after destruction; the background work itself is not cancelled.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onBackPressed(){
        // With unsaved edits the user chooses: "保存" runs saveWifiInfo, which finishes the activity
        // only when the server returns 0, so a failed save keeps the screen open; "不保存" discards
        // the edits and finishes.
        if(hasChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                .setTitle("提示")
                                                .setMessage("当前数据已经修改，还未保存");
            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveWifiInfo();
                }
            });

            builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });


            builder.create().show();
        }
        else{
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_apinfo);

        permissionHelper = new PermissionHelper(this);
        LinearLayout layout_toolbar_back = (LinearLayout)findViewById(R.id.layout_toolbar_back);
        layout_toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Intent intent = getIntent();
        // The extra is required: the title, the reload and the auth lookup all read fields of this
        // object.
        wifiInfo = (TWifiInfo)intent.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        // Independent copy, so later edits to wifiInfo do not alter the baseline that hasChanges
        // compares against.
        originalWifiInfo = new TWifiInfo(wifiInfo);

        TextView titleView = (TextView)findViewById(R.id.txt_toolbar_title);

        // The generic title is used when the SSID is null, the literal text "null" or empty;
        // otherwise the SSID is prefixed, e.g. "Cafe" gives "Cafe设置".
        if (wifiInfo.ssid == null || "null".equals(wifiInfo.ssid) || wifiInfo.ssid.length() == 0) {
            titleView.setText("热点设置");

        } else {
            titleView.setText(wifiInfo.ssid + "设置");
        }

        authText = (TextView)findViewById(R.id.txt_apinfo_apauth);

        //右侧保存
        TextView saveView = (TextView)findViewById(R.id.txt_toolbar_right);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText("保存");
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWifiInfo();
            }
        });

        //列表项
        headImage = (CircleImageView) findViewById(R.id.img_apinfo_head);
        RelativeLayout layout_apinfo_head = (RelativeLayout)findViewById(R.id.layout_apinfo_head);
        layout_apinfo_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("apConfigLogoClick");

                showPhotoPopup();
            }
        });

        nameText = (TextView)findViewById(R.id.txt_apinfo_name);
        RelativeLayout layout_apinfo_name = (RelativeLayout)findViewById(R.id.layout_apinfo_name);
        layout_apinfo_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("apConfigNameClick");

                editName();
            }
        });

        typeText = (TextView)findViewById(R.id.txt_apinfo_type);
        RelativeLayout layout_apinfo_type = (RelativeLayout)findViewById(R.id.layout_apinfo_type);
        layout_apinfo_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("apConfigTypeClick");

                showTypeDialog();
            }
        });

        addressText = (TextView)findViewById(R.id.txt_apinfo_address);
        RelativeLayout layout_apinfo_address = (RelativeLayout)findViewById(R.id.layout_apinfo_address);
        layout_apinfo_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback goes to the map regardless of the success flag. The photo-pick path
                // checks that flag before proceeding.
                permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean success) {
                        AnalyticsAgent.getInstance().onEvent("apConfigPositionClick");

                        pickLocation();
                    }
                }, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE});

            }
        });
        socialImage = (ImageView)findViewById(R.id.img_apinfo_social);

        homePageLayout = (RelativeLayout)findViewById(R.id.layout_apinfo_pvimg);
        homePageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("apConfigHomePageClick");

                if(wifiInfo.homepage == null || wifiInfo.homepage.equals("") || wifiInfo.homepage.equals("null")) {
                    showPlatformDialog();
                } else if(wifiInfo.socialType == 0) {
                    int id = getPlatformCodeByUrl(wifiInfo.homepage);
                    PlatformInfo platformInfo = getPlatformInfo(id);
                    showPlatformEditDialog(
                            platformInfo.type,
                            platformInfo.logoId,
                            platformInfo.name,
                            platformInfo.urlHint,
                            platformInfo.info,
                            wifiInfo.homepage);
                } else {
                    PlatformInfo platformInfo = getPlatformInfo(wifiInfo.socialType);
                    showPlatformEditDialog(
                            platformInfo.type,
                            platformInfo.logoId,
                            platformInfo.name,
                            platformInfo.urlHint,
                            platformInfo.info,
                            wifiInfo.homepage);
                }
            }
        });
        // Runs before showWifiInfo and before the server reload, so the cached auth lookup uses
        // the apId from the intent copy.
        setupAuthView();
        // Must follow all the findViewById calls above, because it writes into headImage,
        // nameText, typeText, addressText and socialImage.
        showWifiInfo(wifiInfo);
        Switch switchPV = (Switch)findViewById(R.id.switch_apinfo_pvswitch);
        switchPV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    homePageLayout.setVisibility(View.VISIBLE);
                } else {
                    homePageLayout.setVisibility(View.GONE);
                }
            }
        });
        // Called after the listener is attached, so if the layout starts the switch unchecked,
        // this change fires the listener and shows the homepage row.
        switchPV.setChecked(true);

        Button previewBtn = (Button)findViewById(R.id.btn_apinfo_preview);
        previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().onEvent("apConfigPreviewClick");

                // The preview page receives the current, unsaved edits as query parameters on the
                // configured preview path, each value URL-encoded; for example an SSID of "Cafe A"
                // becomes "?ssid=Cafe%20A". The location is the region names followed by the
                // street address.
                TWifiInfo wifiInfo_cpy = new TWifiInfo(wifiInfo);
                Intent intent = new Intent(EditAPInfoActivity.this, WebActivity.class);
                intent.putExtra(AppConstants.EXTRA_WEB_TITLE, "界面预览");

                TInitConfig tInitConfig =
                        (TInitConfig)ConfigurationManager.getInstance(EditAPInfoActivity.this).getConfigObject("init");
                // Falls back to a locally constructed config when no "init" config object is
                // available, so getPreviewPath can still be called.
                if(tInitConfig == null)
                    tInitConfig = new TInitConfig(EditAPInfoActivity.this);

                String url = "?ssid=";
                url += Uri.encode(wifiInfo_cpy.ssid);
                url += "&store_name=" + Uri.encode(wifiInfo_cpy.nickName);
                url += "&location=" + Uri.encode(getAddress() + wifiInfo_cpy.address);
                url += "&homepage=" + Uri.encode(wifiInfo_cpy.homepage);
                url += "&logo=" + Uri.encode(wifiInfo_cpy.logo);
                String previewUrl = AppConstants.getWebHost() + tInitConfig.getPreviewPath() + url;
                intent.putExtra(AppConstants.EXTRA_WEB_URL, previewUrl);
                intent.putExtra(AppConstants.EXTRA_WEB_FLAG, false);

                startActivity(intent);

            }
        });

        //需要完整的图片地址
        headPath = AppConstants.AppDirs.getRootDir() + "/wifihead.png";
        // Empty until a crop result arrives, which tells saveWifiInfo that there is no new logo to
        // upload.
        cropPath = "";

        // Started last, after every view and listener exists, because its posted result calls
        // showWifiInfo.
        reloadWifiInfo();
    }

    private void reloadWifiInfo(){
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Looks up the server copy by SSID and BSSID off the UI thread. A null reply
                // leaves the intent data in place. A non-null reply replaces both the working copy
                // and the snapshot, so any edit made before it lands is replaced as well.
                final TWifiInfo wifiInfo_new = DataInterface.getInstance(EditAPInfoActivity.this).getWifiInfo(wifiInfo.ssid,wifiInfo.bssid);
                if(wifiInfo_new != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiInfo = wifiInfo_new;
                            originalWifiInfo = new TWifiInfo(wifiInfo);
                            showWifiInfo(wifiInfo);
                        }
                    });
                }
            }
        });
    }

    private void showWifiInfo(TWifiInfo wifiInfo){
        // The logo and the name are drawn only when non-empty; otherwise the views keep whatever
        // they already show.
        if(wifiInfo.logo != null && wifiInfo.logo.length() >0 )
            ImageLoader.getInstance().displayImage(wifiInfo.logo,headImage);

        if(wifiInfo.nickName != null && wifiInfo.nickName.length() >0)
            nameText.setText(wifiInfo.nickName);

        typeText.setText(wifiInfo.getCategoryName());

        // Region names from the province, city and area codes, followed by the street part stored
        // in wifiInfo.address.
        String address = getAddress() + wifiInfo.address;
        if(address.length() >0)
            addressText.setText(address);

        // An explicit socialType wins. Otherwise only the nuomi, dianping and meituan domains
        // are recognised from the URL itself.
        if(wifiInfo.socialType > 0) {
            socialImage.setVisibility(View.VISIBLE);
            PlatformInfo platformInfo = getPlatformInfo(wifiInfo.socialType);
            socialImage.setImageResource(platformInfo.logoId);
        }
        else if(wifiInfo.homepage != null && getPlatformCodeByUrl(wifiInfo.homepage) > 0) {
            socialImage.setVisibility(View.VISIBLE);
            PlatformInfo platformInfo = getPlatformInfo(getPlatformCodeByUrl(wifiInfo.homepage));
            socialImage.setImageResource(platformInfo.logoId);
        }

    }

    private void setupAuthView(){
        TInitConfig tInitConfig =
                (TInitConfig)ConfigurationManager.getInstance(EditAPInfoActivity.this).getConfigObject("init");
        if(tInitConfig == null)
            tInitConfig = new TInitConfig(EditAPInfoActivity.this);

        // Feature flag "wifiauth", default false. When it is off, the row is hidden and no cached
        // or network status is loaded.
        authLayout = (RelativeLayout)findViewById(R.id.layout_apinfo_apauth);
        if(tInitConfig.getFlag("wifiauth", false))
        {
            authLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsAgent.getInstance().onEvent("apConfigCertificationClick");

                    Intent intent = new Intent(EditAPInfoActivity.this,WifiAuthActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO,wifiInfo);
                    bundle.putSerializable("authStatus",authStatus);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, requestAuth);
                }
            });
            //本地获取数据，显示下进行后台更新
            authStatus = DataInterface.getInstance(this).getCachedAuthStatus(wifiInfo.apId);
            // Draws the cached status immediately; loadAuthStatus below replaces it once the
            // network answer arrives.
            updateAuthStatus(authStatus);
            loadAuthStatus();

        }
        else
        {
            authLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a region prefix from three lookups. When the province and city names are equal, the
     * province is left out so the name does not appear twice. For example, province "北京市", city
     * "北京市" and area "朝阳区" give "北京市朝阳区", while distinct names give province+city+area.
     */
    private String getAddress() {
        RegionLookup regionLookup = new RegionLookup(this);

        String sheng = regionLookup.getProvinceName(wifiInfo.provinceCode);
        String shi = regionLookup.getCityName(wifiInfo.cityCode);

        String xian = regionLookup.getAreaName(wifiInfo.areaCode);

        String address = sheng.equals(shi) ? shi + xian : sheng + shi + xian;

        return address;
    }

    private void saveWifiInfo() {
        AnalyticsAgent.getInstance().onEvent("apConfigSaveClick");

        // Address is the only field required before submitting; the check runs on the UI thread,
        // before the progress dialog appears.
        if(TextUtils.isEmpty(wifiInfo.address)) {
            Toast.makeText(this, "请选择热点地址", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown on the UI thread before the background work starts, and dismissed in the posted
        // result whatever the outcome.
        progressDialog = new WaitingDialog(this, "正在提交");
        progressDialog.show();

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                //改变了头像就上传，失败则继续用原来的
                if(cropPath.length() >0) {
                    // The upload runs on this background thread and writes the returned URL into
                    // wifiInfo.logo before modifyWifiInfo, so the new logo goes out in the same
                    // submission.
                    String path = AccountManager.getInstance().uploadImage(EditAPInfoActivity.this,cropPath);
                    if(path.length()>0) {
                        wifiInfo.logo = path;
                    }
                }

                // Result codes handled below: 0 success, 1 generic failure, 2 no network, 3 name
                // rejected by the server's rules. Any other value only dismisses the progress
                // dialog.
                final int result = DataInterface.getInstance(EditAPInfoActivity.this).modifyWifiInfo(wifiInfo);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        switch (result) {
                            case 0:
                                //修改成功
                                cropPath = "";
                                FileUtils.getFileByPath(cropPath);

                                AnalyticsAgent.getInstance().onEvent("apConfigSaveSuccess");

                                ToastUtils.showToast(EditAPInfoActivity.this, "修改成功");
                                // Only a successful save closes the screen. The failure branches
                                // leave it open with the edits intact so the user can retry.
                                finish();
                                break;
                            case 1:
                                AnalyticsAgent.getInstance().onEvent("apConfigSaveFailed");

                                ToastUtils.showToast(EditAPInfoActivity.this, "修改失败");
                                break;
                            case 2:
                                AnalyticsAgent.getInstance().onEvent("apConfigSaveFailed");

                                ToastUtils.showToast(EditAPInfoActivity.this, "无法连接到网络, 修改失败");
                                break;
                            case 3:
                                AnalyticsAgent.getInstance().onEvent("apConfigSaveFailed");

                                ToastUtils.showToast(EditAPInfoActivity.this, "输入名称不符合规则，请修改");
                                break;
                        }
                    }
                });
            }
        });
    }

    private void showPlatformDialog() {

        // Each entry pairs a display label with {platform code, logo drawable}; the codes match
        // those in getPlatformInfo. The first list holds only Sina Weibo, and the second holds
        // Nuomi, Dianping and Meituan.
        ArrayList<Pair<String, int[]>> oversea_platforms = new ArrayList<Pair<String, int[]>>();
        ArrayList<Pair<String, int[]>> native_platforms = new ArrayList<Pair<String, int[]>>();

        int[] qqPlatform = { 1, R.drawable.logo_qq };
        int[] facebookPlatform = { 3, R.drawable.logo_facebook };

        oversea_platforms.add(new Pair<String, int[]>("新浪微博",new int[] { 2, R.drawable.logo_sina }));

        native_platforms.add(new Pair<String, int[]>("百度糯米",new int[] { 4, R.drawable.logo_nuomi }));
        native_platforms.add(new Pair<String, int[]>("大众点评",new int[] { 5, R.drawable.logo_dazhong }));
        native_platforms.add(new Pair<String, int[]>("美团",new int[] { 6, R.drawable.logo_meituan }));

        // 自定义的选项配置
        platformPopup =
                new SelectUrlPopup(this, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        String url;

                        // The clicked row's id is used as the platform code.
                        final PlatformInfo platformInfo = getPlatformInfo((int)id);
                        // The existing homepage is prefilled only when the stored platform is
                        // picked again. For example, with socialType 5, tapping code 5 shows the
                        // saved URL, while tapping 6 starts empty.
                        if(wifiInfo.socialType == (int)id)
                            url = wifiInfo.homepage;
                        else
                            url = "";

                        final String presetUrl = url;

                        // Posted, so the edit dialog opens on a later main-loop pass, after this
                        // click handler and the popup dismissal below have finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                showPlatformEditDialog(
                                        platformInfo.type,
                                        platformInfo.logoId,
                                        platformInfo.name,
                                        platformInfo.urlHint,
                                        platformInfo.info,
                                        presetUrl);
                            }
                        });
                        platformPopup.dismiss();
                    }
                }, oversea_platforms, native_platforms);

        // 设置Popupwindow显示位置（从底部弹出）

        platformPopup.showAtLocation((View) findViewById(R.id.layout_apinfo), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Maps platform codes 1 to 6 to their display data, building a new object on each call. Any
     * other code, including 0, falls to the QQ entry, so callers always get a non-null result.
     */
    private PlatformInfo getPlatformInfo(int id) {
        PlatformInfo info;

        switch (id) {
            case 1:
                info = new PlatformInfo("QQ", "输入QQ号，可以让用户与你立即沟通", "QQ号",R.drawable.logo_qq,PlatformType.TYPE_QQ);
                break;
            case 2:
                info = new PlatformInfo("新浪微博", "您可以通过网页访问您的微博主页，并将网址粘贴至此", "http://weibo.cn...",R.drawable.logo_sina,PlatformType.TYPE_SINAWEIBO);
                break;
            case 3:
                info = new PlatformInfo("Facebook", "您可以通过网页访问您的facebook主页，并将网址粘贴至此", "http://fackbook...",R.drawable.logo_facebook,PlatformType.TYPE_FACEBOOK);
                break;
            case 4:
                info = new PlatformInfo("百度糯米", "您可以通过网页访问您的百度糯米店铺，并将网址粘贴至此", "http://nuomi.com...",R.drawable.logo_nuomi,PlatformType.TYPE_BAIDUNUOMI);
                break;
            case 5:
                info = new PlatformInfo("大众点评", "您可以通过网页访问您的大众点评店铺，并将网址粘贴至此", "http://dianping.com...",R.drawable.logo_dazhong,PlatformType.TYPE_DAZHONGDIANPING);
                break;
            case 6:
                info = new PlatformInfo("美团", "您可以通过网页访问您的美团店铺，并将网址粘贴至此", "http://meituan.com...",R.drawable.logo_meituan,PlatformType.TYPE_MEITUAN);
                break;
            default:
                info = new PlatformInfo("QQ", "输入QQ号，可以让用户与你立即沟通", "QQ号",R.drawable.logo_qq,PlatformType.TYPE_QQ);
                break;
        }
        return info;
    }

    private int getPlatformCodeByUrl(String url) {
        if(url.indexOf("nuomi.com") > -1) {
            return 4;
        } else if(url.indexOf("dianping.com") > -1) {
            return 5;
        } else if(url.indexOf("meituan.com") > -1) {
            return 6;
        } else {
            return 0;
        }
    }

    private Boolean validatePlatformInput(PlatformType platformType, String input) {
        switch(platformType) {
            case TYPE_QQ:{
                Pattern p = Pattern.compile("[0-9]{1,}");
                return p.matcher(input).matches();
            }

            case TYPE_SINAWEIBO:
                if(input.indexOf("weibo") > -1 && input.indexOf("http") > -1
                        ) {
                    return true;
                } else {
                    return false;
                }

            case TYPE_FACEBOOK:
                if(input.indexOf("facebook") > -1 && input.indexOf("http") > -1 ) {
                    return true;
                } else {
                    return false;
                }

            case TYPE_BAIDUNUOMI:
                if(input.indexOf("nuomi") > -1 && input.indexOf("http") > -1 ) {
                    return true;
                } else {
                    return false;
                }
            case TYPE_DAZHONGDIANPING: {
                if(input.indexOf("dianping") > -1 && input.indexOf("http") > -1 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case TYPE_MEITUAN: {
                if(input.indexOf("meituan") > -1 && input.indexOf("http") > -1 ) {
                    return true;
                } else {
                    return false;
                }
            }
            default:
                return false;
        }
    }

    /**
     * The gallery branch asks for storage permission and continues only when it is granted. The
     * camera branch starts immediately and writes into headPath. Both routes end in CropActivity
     * through onActivityResult.
     */
    private void showPhotoPopup(){
        // 自定义的界面布局配置
        photoPopup = new SelectImagePopup(this, new View.OnClickListener() {
            public void onClick(View v) {
                photoPopup.dismiss();

                switch (v.getId()) {
                    case R.id.btn_pick_photo: {
                        PermissionHelper permissionHelper = new PermissionHelper(EditAPInfoActivity.this);

                        permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Choose Picture"), requestPickPhoto);
                                }
                            }
                        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    }
                    break;

                    case R.id.btn_take_photo: {
                        File file = FileUtils.getFileByPath(headPath);

                        Intent intent_camera = new Intent();
                        intent_camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        //启动相机
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent_camera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(file));
                        } else {
                            intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(intent_camera, requestTakePhoto);
                    }
                    break;
                }
            }
        });
        // 设置Popupwindow显示位置（从底部弹出）
        photoPopup.showAtLocation((View) findViewById(R.id.layout_apinfo), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Opens the shared text editor with the current name, a 20-character limit, input type 0 and
     * special-character checking enabled.
     */
    private void editName() {
        Intent intent_edit = new Intent(EditAPInfoActivity.this, EditTextActivity.class);
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_TITLE, "热点名称");
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_HINT, "请输入热点名称");
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_TIP, "最多20个字符，不包括特殊字符");

        intent_edit.putExtra(AppConstants.EXTRA_EDIT_CONTENT, wifiInfo.nickName);
        // The name length limit of 20 matches the tip text above. The edited name comes back under
        // "content" with request code requestEditName.
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_MAX_LENGTH, 20);
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_INPUT_TYPE, 0);
        intent_edit.putExtra(AppConstants.EXTRA_EDIT_CHECK_SPECIAL, true);
        startActivityForResult(intent_edit, requestEditName);
    }

    /**
     * The map screen receives the whole working object, and its result replaces wifiInfo entirely
     * (see onActivityResult).
     */
    private void pickLocation() {
        Intent intent = new Intent(EditAPInfoActivity.this, TencentMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestLocation);
    }

    /**
     * Builds a fresh dialog on each call. The selected row's position plus one becomes storeType,
     * so "餐饮美食" is 1 and "交通枢纽" is 11; the order of type_names therefore defines the stored codes.
     */
    private void showTypeDialog() {
        AlertDialog.Builder type_dialog = new AlertDialog.Builder(EditAPInfoActivity.this);
        LayoutInflater layoutInflater = getLayoutInflater();

        View dialogLayout = layoutInflater.inflate(R.layout.dialog_choose_type, null);


        type_dialog.setView(dialogLayout);
        final AlertDialog typeDialog = type_dialog.create();
        ListView listView = (ListView)dialogLayout.findViewById(R.id.listview_dialog_choose_type);
        // 16dp converted to pixels for the current screen density, applied as padding on all four
        // sides.
        int padding = AppUtils.dip2px(EditAPInfoActivity.this,16.0F);
        listView.setPadding(padding,padding,padding,padding);

        final String[] type_names = {"餐饮美食","休闲娱乐","生活服务","宾馆酒店","社区住宅","商务办公","购物市场","医疗健康","旅游景点","文化教育","交通枢纽"};

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, type_names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wifiInfo.storeType = position+1;
                typeText.setText(type_names[position]);
                typeDialog.cancel();
            }
        });

        typeDialog.show();

    }

    /**
     * Asks for one platform's URL or QQ number and, on a valid entry, stores the code and link in
     * wifiInfo; nothing reaches the server until saveWifiInfo.
     */
    private void showPlatformEditDialog(
            final PlatformType platformType,
            final int logo_id,
            String platform_name,
            final String url_hint,
            String hint_info,
            String url)
    {

        AlertDialog.Builder platform_dialog = new AlertDialog.Builder(this);
        final LayoutInflater layoutInflater = this.getLayoutInflater();

        View dialogLayout = layoutInflater.inflate(R.layout.dialog_edit_platform, null);
        final EditText url_edit = (EditText)dialogLayout.findViewById(R.id.txt_dialog_editplatform);
        url_edit.setHint(url_hint);
        url_edit.setText(url);

        TextView edit_hint = (TextView)dialogLayout.findViewById(R.id.txt_dialog_edithint);
        edit_hint.setText(hint_info);

        platform_dialog.setIcon(logo_id);
        platform_dialog.setTitle(platform_name);

        platform_dialog.setView(dialogLayout);

        // 设置确定按钮
        platform_dialog.setPositiveButton("确定", null);
        platform_dialog.setNegativeButton("取消", null);
        // Closes this dialog and reopens the platform chooser to pick a different site.
        platform_dialog.setNeutralButton("换个网站",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showPlatformDialog();
            }
        });

        final AlertDialog platformDialog = platform_dialog.create();
        platformDialog.show();

        platformDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order: empty text, then the platform rules, and only then is the
                // platform code and text stored and the platform logo shown in the row.
                if (url_edit.getText().toString().length() <= 0) {
                    Toast.makeText(getApplicationContext(), "输入不能不能为空", Toast.LENGTH_SHORT).show();
                }
                else if(!validatePlatformInput(platformType,url_edit.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "您的输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                }
                else {
                    platformDialog.dismiss();
                    wifiInfo.socialType = getPlatformCode(platformType);
                    wifiInfo.homepage = url_edit.getText().toString();

                    socialImage.setVisibility(View.VISIBLE);
                    socialImage.setImageResource(logo_id);
                }
            }
        });
    }

    /**
     * Inverse of getPlatformInfo's codes. This value is what gets stored in wifiInfo.socialType,
     * so both switches must stay in step.
     */
    private int getPlatformCode(PlatformType platformType) {

        // The enum is matched case by case, so the declaration order of PlatformType does not
        // affect the codes.
        switch(platformType) {
            case TYPE_QQ:
                return 1;
            case TYPE_FACEBOOK:
                return 3;
            case TYPE_SINAWEIBO:
                return 2;
            case TYPE_BAIDUNUOMI:
                return 4;
            case TYPE_DAZHONGDIANPING:
                return 5;
            case TYPE_MEITUAN:
                return 6;
            default:
                return 0;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Fires on every resume, including each return from the editor, map, camera, crop and auth
        // screens.
        AnalyticsAgent.getInstance().onEvent("apConfigOpen");
    }


    /**
     * Set once a crop result arrives. It makes hasChanges report a change even before the new logo
     * has been uploaded and wifiInfo.logo replaced.
     */
    private boolean imageChanged = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The logo chain works like this: the camera or gallery result goes to CropActivity, and
        // the crop result sets cropPath. The camera branch reuses headPath, because the photo was
        // written there.
        if (resultCode == RESULT_OK && requestCode == requestTakePhoto) {
            Intent intent = new Intent(EditAPInfoActivity.this, CropActivity.class);
            intent.putExtra("path", headPath);
            startActivityForResult(intent, requestCrop);
        } else if (resultCode == RESULT_OK && requestCode == requestPickPhoto && data != null) {
            Uri selectImage = data.getData();

            String path;
            // From KitKat on, the path is resolved as a document URI; older versions use the
            // content URI path. If either yields null or empty, the media-id lookup is tried as a
            // last resort.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = FileUtils.getPathFromDocumentUri(this, selectImage);
            } else {
                path = FileUtils.getPathFromContentUri(this, selectImage);
            }

            if (path == null || path.length() == 0) {
                path = FileUtils.getPathFromMediaId(selectImage,EditAPInfoActivity.this);
            }

            Intent intent = new Intent(EditAPInfoActivity.this, CropActivity.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, requestCrop);

        } else if (resultCode == RESULT_OK && requestCode == requestLocation) {
            // The returned object replaces the working copy outright; the "loc" extra is the
            // region prefix, shown before the street address.
            wifiInfo = (TWifiInfo)data.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
            String loc = data.getStringExtra("loc");
            addressText.setText(loc + wifiInfo.address);
        } else if (resultCode == RESULT_OK && requestCode == requestEditName) {
            // Plain string extra returned by EditTextActivity; it may be null or empty.
            String str = data.getStringExtra("content");
            // The placeholder name is for display only. nickName keeps whatever was returned,
            // including an empty value.
            if(str != null && str.length() >0)
                nameText.setText(str);
            else
                nameText.setText("未命名热点");
            wifiInfo.nickName = str;
        } else if (resultCode == RESULT_OK && requestCode == requestCrop) {
            cropPath = data.getStringExtra("img");
            ImageLoader.getInstance().displayImage("file://" + cropPath, headImage);
            imageChanged = true;
        } else if (resultCode == RESULT_OK && requestCode == requestAuth) {
            // The auth screen returns an updated status, which replaces the cached field and is
            // drawn at once.
            authStatus = (UserSettings)data.getSerializableExtra("authStatus");
            updateAuthStatus(authStatus);
        }
    }

    /**
     * The text colour is reset to gray first, so an earlier green or red does not carry over. Only
     * approved and rejected get their own colours. A status outside the five listed leaves the
     * previous text in gray.
     */
    private void updateAuthStatus(UserSettings authStatus) {
        authText.setTextColor(ContextCompat.getColor(this, R.color.gray));
        if(authStatus.status == UserSettings.STATUS_PENDING) {
            authText.setText("审核中");
        } else if (authStatus.status == UserSettings.STATUS_UNKNOWN) {
            authText.setText("未知");
        } else if (authStatus.status == UserSettings.STATUS_APPROVED) {
            authText.setText("已通过");
            authText.setTextColor(ContextCompat.getColor(this, R.color.text_green));
        } else if(authStatus.status == UserSettings.STATUS_REJECTED) {
            authText.setText("审核未通过");
            authText.setTextColor(ContextCompat.getColor(this, R.color.text_red));
        } else if (authStatus.status == UserSettings.STATUS_NONE) {
            authText.setText("未认证");
        }

    }

    private void loadAuthStatus(){
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Fetched off the UI thread and stored in the field before posting, so the posted
                // runnable draws the latest value and the auth screen receives it later.
                UserSettings settings = DataInterface.getInstance(EditAPInfoActivity.this).getWifiAuthStatus(wifiInfo);
                authStatus = settings;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAuthStatus(authStatus);
                    }
                });
            }
        });
    }

    /**
     * Compares field by field and stops at the first difference. The string fields are compared
     * only when the snapshot value is non-null, so if the original nickName was null, a newly
     * entered name is not counted. storeType and the coordinates are compared by value, and a new
     * crop counts through imageChanged. For example, original name "A" and current "B" returns
     * true.
     */
    private boolean hasChanges(){
        if(originalWifiInfo.nickName != null && wifiInfo.nickName.equals(originalWifiInfo.nickName) == false)
        {
            return true;
        }
        if(originalWifiInfo.homepage != null && wifiInfo.homepage.equals(originalWifiInfo.homepage) == false)
        {
            return true;
        }
        if(originalWifiInfo.logo != null && wifiInfo.logo.equals(originalWifiInfo.logo) == false)
        {
            return true;
        }
        if(originalWifiInfo.address != null && wifiInfo.address.equals(originalWifiInfo.address) == false)
        {
            return true;
        }
        if(wifiInfo.storeType != originalWifiInfo.storeType)
        {
            return true;
        }
        if(wifiInfo.longitude != originalWifiInfo.longitude || wifiInfo.latitude != originalWifiInfo.latitude)
        {
            return true;
        }
        if(imageChanged) {
            return true;
        }
        return false;
    }
}
