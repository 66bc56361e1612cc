/*
 * Drives the first step of merchant authentication: a form for shop name, picture, address,
 * category, phone, business hours and proxy number. Each input writes straight into the shared
 * merchantInfo through text watchers, dialog listeners and activity results. Every change calls
 * refreshFormState, which enables the next-step button only when all required fields are set.
 * onCreateView builds the view once, in the order: find views, load info, fill views, check the
 * form. Submitting verifies the proxy number on a background thread and, on success, asks the host
 * activity to show step two.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Native.Activity.InputAddressActivity;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Activity.View.dialog.BusinessTimeDialog;
import com.melrara.wifimaster.Native.Activity.View.dialog.MerchantCategoryDialog;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.MerchantInfo;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.CropImage.CropImageUtils;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ShopJsonMapper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Implements the listeners itself, so click, time and category events all land in the one object
 * that owns merchantInfo.
 */
public class MerchantAuthStep1Fragment
        extends MerchantAuthFragment
        implements
        View.OnClickListener, BusinessTimeDialog.OnTimeSelectedListener, MerchantCategoryDialog.OnCategorySelectedListener {

    private EditText merchantNameInput, proxyNoInput, addressDetailInput, phoneInput;
    private View proxyNoLayout, categoryLayout, saveToCacheButton, nextStepButton, nextStepCheckView;

    private TextView addressActionText, selectCategoryText; // 地址和分类的操作提示
    private TextView addressText, categoryText, businessTimeText; // 只读的地址、分类和营业时间
    private ImageView headerPicView; // 门店图片
    private View headerPicEditView; // 门店编辑图片角标

    private PhotoPicker imagePicker;
    private MerchantCategoryDialog categoryDialog;
    private BusinessTimeDialog businessTimeDialog;

    private PermissionHelper permissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is kept across onCreate calls on the same instance. It is built with
        // getActivity(), so the fragment must be attached.
        if (this.permissionHelper == null) {
            this.permissionHelper = new PermissionHelper(this.getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its state survive repeated onCreateView calls. The first pass runs in this
        // order because fillViews and refreshFormState read merchantInfo and the views set up
        // before them.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_merchant_auth_step1, null);
            this.initViews(this.rootView);
            this.initMerchantInfo();
            this.fillViews();
            this.refreshFormState();
        }
        return this.rootView;
    }

    /**
     * Wires every clickable area to onClick except the shop picture, which has its own listener.
     * Text fields get a FieldTextWatcher, so typing updates merchantInfo at once.
     */
    private void initViews(View rootView) {
        TextView titleView = (TextView) rootView.findViewById(R.id.txt_toolbar_title);
        View backView = rootView.findViewById(R.id.layout_toolbar_back);
        titleView.setText("填写店铺信息");
        backView.setOnClickListener(this);

        this.merchantNameInput = (EditText) rootView.findViewById(R.id.merchant_name);
        this.headerPicView = (ImageView) rootView.findViewById(R.id.merchant_header_pic);
        this.headerPicEditView = rootView.findViewById(R.id.merchant_header_pic_edit);

        // 文本输入框，监听改变事件
        this.merchantNameInput.addTextChangedListener(new FieldTextWatcher(this.merchantNameInput));

        View addressLayout = rootView.findViewById(R.id.merchant_address_layout);
        addressLayout.setOnClickListener(this);
        this.addressActionText = (TextView) addressLayout.findViewById(R.id.select_merchant_address);
        this.addressText = (TextView) addressLayout.findViewById(R.id.merchant_address);

        this.saveToCacheButton = rootView.findViewById(R.id.save_to_cache);
        this.nextStepButton = rootView.findViewById(R.id.next_step);
        this.nextStepCheckView = rootView.findViewById(R.id.next_step_check);
        this.nextStepCheckView.setOnClickListener(this);

        this.categoryLayout = rootView.findViewById(R.id.merchant_category_layout);
        this.categoryLayout.setOnClickListener(this);
        this.selectCategoryText = (TextView) this.categoryLayout.findViewById(R.id.select_merchant_category);
        this.categoryText = (TextView) this.categoryLayout.findViewById(R.id.merchant_category);
        // Starts hidden; only fillViews or onCategorySelected show it, once a category exists.
        this.categoryText.setVisibility(View.GONE);
        this.addressDetailInput = (EditText) rootView.findViewById(R.id.merchant_address_detail);
        this.phoneInput = (EditText) rootView.findViewById(R.id.merchant_phone_number);
        this.businessTimeText = (TextView) rootView.findViewById(R.id.merchant_business_time);
        this.addressDetailInput.addTextChangedListener(new FieldTextWatcher(this.addressDetailInput));
        this.phoneInput.addTextChangedListener(new FieldTextWatcher(this.phoneInput));
        this.businessTimeText.setOnClickListener(this);
        this.saveToCacheButton.setOnClickListener(this);
        this.nextStepButton.setOnClickListener(this);

        // 上传店铺图
        this.headerPicView.setOnClickListener(this.headerPicClickListener);

        // 代理编号
        this.proxyNoLayout = rootView.findViewById(R.id.merchant_proxy_no_layout);
        this.proxyNoInput = (EditText) this.proxyNoLayout.findViewById(R.id.merchant_proxy_no);
        this.proxyNoInput.addTextChangedListener(new FieldTextWatcher(this.proxyNoInput));
    }

    private void initMerchantInfo() {
        this.loadMerchantInfo();
    }

    /**
     * Copies merchantInfo into the views and decides what stays editable. A shop with a brand id
     * takes the brand's head picture and has the proxy field hidden. It also loses the picture and
     * category edit marks when those are already set. setText on a watched field fires
     * FieldTextWatcher, which writes the trimmed text back into merchantInfo.
     */
    private void fillViews() {
        boolean isBrandShop = ShopJsonMapper.hasBrandId(this.merchantInfo);
        MerchantInfo brandInfo = this.merchantInfo.getBrandInfo();

        // 商铺名称
        this.merchantNameInput.setText(this.merchantInfo.getShopName());
        // Puts the cursor at the end of restored text.
        if (this.merchantNameInput.length() > 0) {
            this.merchantNameInput.setSelection(this.merchantNameInput.length());
        }

        // 商铺地址
        if (TextUtils.isEmpty(this.merchantInfo.getShopAddress())
                || TextUtils.isEmpty(this.merchantInfo.getLongitude())
                || TextUtils.isEmpty(this.merchantInfo.getLatitude())) {
            // An address without both coordinates counts as missing. It is blanked so that
            // refreshFormState and the submit checks both treat it as unset.
            this.merchantInfo.setShopAddress("");
        } else {
            this.addressText.setText(this.merchantInfo.getShopAddress());
            this.addressText.setVisibility(View.VISIBLE);
            this.addressActionText.setText(R.string.modify);
        }

        // 商铺分类
        boolean hasCategory;
        // Builds the label as parent/child. With shop category "Food" and sub category "Noodles",
        // the text becomes "Food/Noodles". With no shop category but a sub category whose parent
        // is "Food", the parent fills the gap and the result is the same.
        if (this.merchantInfo.getShopCategory() != null || this.merchantInfo.getShopSubCategory() != null) {
            // Clears any earlier label so the sets and appends below start from empty.
            this.categoryText.setText(null);

            BrandCategory shopCategory = this.merchantInfo.getShopCategory();
            if (shopCategory != null && !TextUtils.isEmpty(shopCategory.getCategoryName())) {
                this.categoryText.setText(shopCategory.getCategoryName());
            }

            BrandCategory shopSubCategory = this.merchantInfo.getShopSubCategory();
            if (shopSubCategory != null) {
                BrandCategory parent = shopSubCategory.getParent();
                if (parent != null && !TextUtils.isEmpty(parent.getCategoryName())) {
                    if (this.categoryText.length() == 0) {
                        this.categoryText.setText(parent.getCategoryName());
                    }
                }

                if (!TextUtils.isEmpty(shopSubCategory.getCategoryName())) {
                    if (this.categoryText.length() == 0) {
                        this.categoryText.setText(shopSubCategory.getCategoryName());
                    } else {
                        this.categoryText.append("/" + shopSubCategory.getCategoryName());
                    }
                }
            }

            this.categoryText.setVisibility(View.VISIBLE);
            this.selectCategoryText.setText(R.string.modify);

            hasCategory = true;
        } else {
            hasCategory = false;
        }

        // 商铺图片
        boolean hasHeaderPic;
        // For a brand shop, the brand's head picture overrides the shop's own and is copied into
        // merchantInfo so the form check sees it. For other shops, a local file is preferred over
        // a remote URL. hasHeaderPic stays false for non-brand shops because it only steers the
        // brand edit mark.
        if (isBrandShop) {
            if (!TextUtils.isEmpty(brandInfo.getBrandHeadPic())) {
                // 加载图片
                this.merchantInfo.setHeaderPic(brandInfo.getBrandHeadPic());
                this.loadHeaderImage(brandInfo.getBrandHeadPic());

                hasHeaderPic = true;
            } else {
                hasHeaderPic = false;
            }
        } else {
            hasHeaderPic = false;
            if (!TextUtils.isEmpty(this.merchantInfo.getLocalHeaderPic())) {
                this.showHeaderImage(this.merchantInfo.getLocalHeaderPic());
            } else if (!TextUtils.isEmpty(this.merchantInfo.getHeaderPic())) {
                this.loadHeaderImage(this.merchantInfo.getHeaderPic());
            }
        }

        // 电话号码
        this.phoneInput.setText(this.merchantInfo.getShopPhoneNumber());
        if (this.phoneInput.length() > 0) {
            this.phoneInput.setSelection(this.phoneInput.length());
        }

        // 营业时间
        this.businessTimeText.setText(this.merchantInfo.getBusinessTimes());

        // 填写编号
        this.proxyNoInput.setText(this.merchantInfo.getProxyNo());
        if (this.proxyNoInput.length() > 0) {
            this.proxyNoInput.setSelection(this.proxyNoInput.length());
        }

        // 填充品牌默认信息
        if (isBrandShop) {
            this.proxyNoLayout.setVisibility(View.GONE); // 连锁店，不要填写代理编号
            if (hasHeaderPic) // 品牌门店默认的主图片已上传，隐藏编辑标记
                this.headerPicEditView.setVisibility(View.GONE);
            else
                this.headerPicEditView.setVisibility(View.VISIBLE);

            if (hasCategory) { // 分类已选，隐藏标记
                this.selectCategoryText.setVisibility(View.GONE);
            } else {
                this.selectCategoryText.setVisibility(View.VISIBLE);
            }
        } else {
            this.proxyNoLayout.setVisibility(View.VISIBLE);
            this.headerPicEditView.setVisibility(View.VISIBLE); // 非品牌门店可以修改门店主图
            this.selectCategoryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes whether every required field is filled, toggles the check view and the next-step
     * button, and returns the result. Either a remote or a local picture counts. The proxy number
     * is needed only while its field is visible, so a brand shop passes without one.
     */
    private boolean refreshFormState() {
        boolean pass = !TextUtils.isEmpty(this.merchantInfo.getShopName())
                && (!TextUtils.isEmpty(this.merchantInfo.getHeaderPic()) || !TextUtils.isEmpty(this.merchantInfo.getLocalHeaderPic()))
                && !TextUtils.isEmpty(this.merchantInfo.getShopAddress())
                && this.merchantInfo.getShopCategory() != null
                && this.merchantInfo.getShopSubCategory() != null
                && !TextUtils.isEmpty(this.merchantInfo.getShopPhoneNumber())
                && !TextUtils.isEmpty(this.merchantInfo.getBusinessTimes())
                && (!TextUtils.isEmpty(this.merchantInfo.getProxyNo()) || this.proxyNoLayout.getVisibility() != View.VISIBLE);

        // The check view is visible only while the form is incomplete. Tapping it runs the
        // step-by-step checks in onClick, which name the first missing field.
        if (pass) {
            this.nextStepCheckView.setVisibility(View.GONE);
        } else {
            this.nextStepCheckView.setVisibility(View.VISIBLE);
        }
        this.nextStepButton.setEnabled(pass);
        return pass;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return;

        // Codes 0 and 1 pass the picked file through CropImageUtils.compressImage before showing
        // it. Code 2 takes a ready file path from the "img" extra.
        if (requestCode == 0) {
            // 相机拍照
            String imgFile = PhotoPicker.getTempPhotoPath();
            String outFile = CropImageUtils.compressImage(imgFile, 512000); // 裁剪
            this.showHeaderImage(outFile);
        } else if (requestCode == 1) {
            // 选择照片、裁剪
            if (data != null) {
                // The returned Uri is resolved to a path and copied to a temp file before
                // compression.
                String imgFile = PhotoPicker.copyToTempFile(FileUtils.getFilePath(this.getActivity(), data.getData()));
                String outFile = CropImageUtils.compressImage(imgFile, 512000); // 裁剪
                this.showHeaderImage(outFile);
            }
        } else if (requestCode == 2) {
            String imageFile = data.getStringExtra("img");
            this.showHeaderImage(imageFile);
        } else if (requestCode == 1000) { // 选择地址
            TMapPoint mapPoint = data.getParcelableExtra("map_point");
            // Province, city and area ids come from the point's uid, tag and remark fields.
            // Coordinates are kept only when the point has a location.
            if (mapPoint != null) {
                this.merchantInfo.setShopAddress(formatAddress(mapPoint));
                this.merchantInfo.setProvinceId(mapPoint.uid);
                this.merchantInfo.setCityId(mapPoint.tag);
                this.merchantInfo.setAreaId(mapPoint.remark);
                if (mapPoint.location != null) {
                    this.merchantInfo.setLatitude(String.valueOf(mapPoint.location.latitude));
                    this.merchantInfo.setLongitude(String.valueOf(mapPoint.location.longitude));
                }
                this.addressText.setText(this.merchantInfo.getShopAddress());
                this.addressText.setVisibility(View.VISIBLE);

                // The place name fills the shop name only while that field is empty, so a typed
                // name is never overwritten. setText also triggers the watcher that stores the
                // name.
                if (!TextUtils.isEmpty(mapPoint.name) && this.merchantNameInput.length() == 0) {
                    this.merchantNameInput.setText(mapPoint.name);
                    this.merchantNameInput.setSelection(this.merchantNameInput.length());
                }
                this.addressActionText.setText(R.string.modify);
            }
            // Runs even when no point came back.
            this.refreshFormState();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; ids not listed here do nothing.
        if (v.getId() == R.id.layout_toolbar_back) {
            Activity activity = this.getActivity();
            if (AppUtils.isActivityAlive(activity)) {
                activity.finish();
            }
        } else if (v.getId() == R.id.merchant_address_layout) {
            // 商铺地址
            if (!AppUtils.isActivityAlive(this.getActivity())) {
                return;
            }
            // The address screen is started from inside the permission callback, after the
            // location request completes.
            this.permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean pass) {
                    Intent intent = new Intent(getActivity(), InputAddressActivity.class);
                    startActivityForResult(intent, 1000);
                }
            }, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
        } else if (v.getId() == R.id.merchant_category_layout) {
            // 选择分类，如果品牌门店已经设置分类，则不允许修改
            if (ShopJsonMapper.hasBrandId(this.merchantInfo)) {
                // For a brand shop with any category already set, the tap is ignored and the
                // category stays as it is.
                if (this.merchantInfo.getShopCategory() != null
                        || this.merchantInfo.getShopSubCategory() != null) {
                    return;
                }
            }

            // The dialog is created once and reused; showWithSelection is given the current
            // choice.
            if (this.categoryDialog == null) {
                this.categoryDialog = new MerchantCategoryDialog(this.getActivity());
                this.categoryDialog.setOnCategorySelectedListener(this);
            }
            this.categoryDialog.showWithSelection(
                    this.merchantInfo.getShopCategory(),
                    this.merchantInfo.getShopSubCategory());
        } else if (v.getId() == R.id.merchant_business_time) {
            // Created once and reused. The current business-times string is passed in as the
            // starting value.
            if (this.businessTimeDialog == null) {
                this.businessTimeDialog = new BusinessTimeDialog(this.getActivity());
                this.businessTimeDialog.setOnTimeSelectedListener(this);
            }

            this.businessTimeDialog.showWithTime(this.merchantInfo.getBusinessTimes());
        } else if (v.getId() == R.id.next_step_check) {
            // 验证

            if (TextUtils.isEmpty(this.merchantInfo.getShopName())) {
                // Checks run in form order and stop at the first missing field with a toast. This
                // chain requires a proxy number even when its field is hidden, which
                // refreshFormState does not.
                ToastUtils.showToast("请输入商铺名称");
                return;
            }

            if (TextUtils.isEmpty(this.merchantInfo.getHeaderPic())
                    && TextUtils.isEmpty(this.merchantInfo.getLocalHeaderPic())) {
                ToastUtils.showToast("请上传门店图片");
                return;
            }

            if (TextUtils.isEmpty(this.merchantInfo.getShopAddress())) {
                ToastUtils.showToast("请选择商铺地址");
                return;
            }

            if (this.merchantInfo.getShopCategory() == null || this.merchantInfo.getShopSubCategory() == null) {
                ToastUtils.showToast("请选择商铺分类");
                return;
            }

            if (TextUtils.isEmpty(this.merchantInfo.getShopPhoneNumber())) {
                ToastUtils.showToast("请填写商铺电话");
                return;
            }

            if (TextUtils.isEmpty(this.merchantInfo.getBusinessTimes())) {
                ToastUtils.showToast("请填写营业时间");
                return;
            }

            if (TextUtils.isEmpty(this.merchantInfo.getProxyNo())) {
                ToastUtils.showToast("请填写代理编号，如果没有请填写\"无\"");
                return;
            }

            this.submitForm();
        } else if (v.getId() == R.id.save_to_cache) {
            // Writes the current merchantInfo as JSON to the cache that loadMerchantInfo reads,
            // without checking whether the form is complete.
            this.saveMerchantInfoToCache();
            ToastUtils.showToast("已保存到本地");
        } else if (v.getId() == R.id.next_step) {
            // Goes straight to submission. The button is enabled only when refreshFormState last
            // passed.
            this.submitForm();
        }
    }

    /**
     * The loading dialog covers the background check, and the callback hides it before handling
     * any outcome. Code 1 means the proxy number passed; the host must then be alive and a
     * MerchantAuthActivity before step two is shown. Any other code shows the returned message, or
     * a default one when that is empty.
     */
    private void submitForm() {
        this.showLoading("校验代理商…");
        this.verifyProxyNo(new Callback() {
            @Override
            public void run(int code, String msg, Object result) {
                hideLoading();

                if (code == 1) {
                    FragmentActivity activity = getActivity();
                    if (!AppUtils.isActivityAlive(activity)) {
                        return;
                    }
                    if (activity instanceof MerchantAuthActivity) {
                        ((MerchantAuthActivity) activity).showStep2();
                    }
                } else {
                    if (TextUtils.isEmpty(msg)) {
                        ToastUtils.showToast("代理商校验失败");
                    } else {
                        ToastUtils.showToast(msg);
                    }
                }
            }
        });
    }

    /**
     * Runs on a background thread and reports through postCallback, so the callback executes on
     * the UI thread. Only a visible proxy field is checked: empty text fails with code 0, "无"
     * skips the remote query, and any other value must pass queryProxyInfo. On success the proxy
     * number becomes the verified value. It becomes "无" when nothing was queried, for example for
     * a brand shop with the field hidden.
     */
    private void verifyProxyNo(final Callback callback) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                DataInterface dataInterface = DataInterface.getInstance(getActivity());
                String proxyNo = null;
                if (proxyNoLayout.getVisibility() == View.VISIBLE) {
                    String no = readText(proxyNoInput.getText());
                    if (TextUtils.isEmpty(no)) {
                        postCallback(callback, 0, "代理商为必填项，如果没有请填写'无'", null);
                        return;
                    }

                    if (!TextUtils.equals("无", no)) {
                        TaskState state = dataInterface.queryProxyInfo(no);
                        if (state.isSuccess()) {
                            proxyNo = no;
                        } else {
                            postCallback(callback, 0, state.message, null);
                            return;
                        }

                    }
                }

                if (TextUtils.isEmpty(proxyNo)) {
                    merchantInfo.setProxyNo("无");
                } else {
                    merchantInfo.setProxyNo(proxyNo);
                }

                postCallback(callback, 1, null, null);
            }
        });
    }

    /**
     * Joins the non-empty parts with single spaces, in the order city, district, street, province.
     * Example: city "A", empty district, street "B" and province "C" give "A B C". When every part
     * is empty, the result is an empty string.
     */
    private static String formatAddress(TMapPoint mapPoint) {
        if (mapPoint == null) return null;

        // Starting from null is fine because appendAddressPart creates the builder on first use.
        StringBuilder sb = null;
        sb = appendAddressPart(sb, mapPoint.city);
        sb = appendAddressPart(sb, mapPoint.district);
        sb = appendAddressPart(sb, mapPoint.street);
        sb = appendAddressPart(sb, mapPoint.province);
        return sb.toString();
    }

    /**
     * A space is added only after text already present, so skipped empty parts leave no leading or
     * doubled spaces.
     */
    private static StringBuilder appendAddressPart(StringBuilder sb, String addressPart) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        if (!TextUtils.isEmpty(addressPart)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(addressPart);
        }
        return sb;
    }

    /**
     * Opens the photo picker, but a brand shop whose picture is already set cannot change it. The
     * keyboard is hidden first so it does not cover the picker. The picker is created once and
     * shares the fragment's permission helper.
     */
    private View.OnClickListener headerPicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 如果是品牌商铺，并且已经设置主图，则不允许修改
            if (ShopJsonMapper.hasBrandId(merchantInfo)
                    && !TextUtils.isEmpty(merchantInfo.getHeaderPic())) {
                return;
            }

            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The system service may be absent, so hiding the keyboard is skipped rather than
            // failing.
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }

            if (imagePicker == null) {
                imagePicker = new PhotoPicker(MerchantAuthStep1Fragment.this, permissionHelper);
            }
            imagePicker.showPicker();
        }
    };


    /**
     * The dialog passes only the chosen sub category; its parent becomes the shop category, and
     * null clears both. The label uses the same parent/child format as fillViews. It falls back to
     * whichever name exists and is hidden when neither does.
     */
    @Override
    public void onCategorySelected(BrandCategory sc) {
        this.merchantInfo.setShopCategory(sc != null ? sc.getParent() : null);
        this.merchantInfo.setShopSubCategory(sc);

        if (sc != null) {
            String parentName = null;
            if (sc.getParent() != null) {
                parentName = sc.getParent().getCategoryName();
            }
            String subName = sc.getCategoryName();

            if (TextUtils.isEmpty(parentName) && TextUtils.isEmpty(subName)) {
                this.categoryText.setVisibility(View.GONE);
                this.categoryText.setText(null);
                this.selectCategoryText.setText(R.string.sp_select_merchant_category);
            } else {
                this.categoryText.setVisibility(View.VISIBLE);
                this.selectCategoryText.setText(R.string.modify);
                if (TextUtils.isEmpty(parentName)) {
                    this.categoryText.setText(subName);
                } else if (TextUtils.isEmpty(subName)) {
                    this.categoryText.setText(parentName);
                } else {
                    this.categoryText.setText(parentName + "/" + subName);
                }
            }

        } else {
            this.categoryText.setVisibility(View.GONE);
            this.categoryText.setText(null);
            this.selectCategoryText.setText(R.string.sp_select_merchant_category);
        }
        this.refreshFormState();
    }

    /**
     * Returns null for empty input and trimmed text otherwise. Text of only spaces therefore gives
     * "", which TextUtils.isEmpty still treats as missing.
     */
    private String readText(Editable text) {
        if (text.length() > 0) {
            return text.toString().trim();
        }
        return null;
    }

    /**
     * Shows a local image file and records it as the shop picture. Empty paths and files whose
     * size is zero or less are ignored. A new path replaces localHeaderPic and clears the remote
     * headerPic, so the local file takes over as the picture. Showing the same file again changes
     * neither field.
     */
    void showHeaderImage(String imageFile) {
        if (TextUtils.isEmpty(imageFile)) {
            return;
        }

        long size = FileUtils.getFileSize(imageFile);
        if (size <= 0) return;

        // Load image for display
        String uri = "file://" + imageFile;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.icon_image_default);
        builder.showImageOnFail(R.drawable.icon_image_default);
        // Both the loading and the failure states show the default icon.
        ImageLoader.getInstance().displayImage(uri, headerPicView, builder.build());

        // Save image filePath
        if (!TextUtils.equals(imageFile, this.merchantInfo.getLocalHeaderPic())) {
            this.merchantInfo.setLocalHeaderPic(imageFile);
            this.merchantInfo.setHeaderPic(null);
        }

        this.refreshFormState();
    }

    /**
     * Only displays the remote image; any merchantInfo field is left to the caller to set, as
     * fillViews does for brand pictures.
     */
    void loadHeaderImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) return;

        String url = ShopJsonMapper.wrapImageUrl(imageUrl);
        ImageLoader.getInstance().displayImage(url, this.headerPicView);
    }

    /**
     * Any missing part clears the business times. Example: "09", "00", "21", "30" give
     * "09:00-21:30". The text view then shows the stored value, so a cleared time empties it.
     */
    @Override
    public void onTimeSelected(String startHour, String startMinute,
                               String endHour, String endMinute) {
        if (TextUtils.isEmpty(startHour) || TextUtils.isEmpty(startMinute)
                || TextUtils.isEmpty(endHour) || TextUtils.isEmpty(endMinute)) {
            this.merchantInfo.setBusinessTimes(null);
        } else {
            String businessTimes = String.format("%s:%s-%s:%s",
                    startHour, startMinute, endHour, endMinute);
            this.merchantInfo.setBusinessTimes(businessTimes);
        }

        this.businessTimeText.setText(this.merchantInfo.getBusinessTimes());
        this.refreshFormState();
    }

    /**
     * One watcher class serves four fields. It finds its field by identity and stores the trimmed
     * text, or null when empty, in the matching merchantInfo property. It then re-runs the form
     * check.
     */
    private class FieldTextWatcher implements TextWatcher {

        private EditText editText;

        private FieldTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (this.editText == merchantNameInput) {
                merchantInfo.setShopName(readText(s));
            } else if (this.editText == proxyNoInput) {
                merchantInfo.setProxyNo(readText(s));
            } else if (this.editText == addressDetailInput) {
                merchantInfo.setShopDetailAddress(readText(s));
            } else if (this.editText == phoneInput) {
                merchantInfo.setShopPhoneNumber(readText(s));
            }

            refreshFormState();
        }
    }
}
