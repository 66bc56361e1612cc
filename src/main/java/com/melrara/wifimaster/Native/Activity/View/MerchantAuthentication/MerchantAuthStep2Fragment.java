/*
 * Second step of merchant verification: the merchant attaches a business licence photo and the
 * front and back of an ID card, then uploads everything and continues. Tapping a slot opens a
 * PhotoPicker. The camera, gallery or crop result comes back through onActivityResult, which uses
 * the saved currentSlotId to send the picture to setSlotImage. setSlotImage stores a local path in
 * the shared merchantInfo and clears that slot's remote URL. The next button is enabled only while
 * merchantInfo reports itself complete. On next, uploadAuthInfo runs in the background, uploads
 * each image that lacks a remote URL, submits the shop record and reports back through a Callback.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.elbebex.core.WkApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.CropImage.CropImageUtils;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.BitmapUtils;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ShopJsonMapper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

/**
 * 商户认证页2
 */
public class MerchantAuthStep2Fragment extends MerchantAuthFragment implements View.OnClickListener {

    /**
     * One holder per image slot, all created in bindViews. setSlotImage and previewSlotImage
     * choose one by its slot layout id.
     */
    private UploadSlot uploadYyzzSlot;
    private UploadSlot uploadSfz1Slot;
    private UploadSlot uploadSfz2Slot;
    /**
     * Created on the first slot tap and reused for later taps.
     */
    private PhotoPicker picPicker;

    private View btnSave;
    private View btnNext;

    /**
     * Layout id of the slot whose picture is being chosen. It is set on a slot tap and read in
     * onActivityResult, so it has to survive recreation of the fragment.
     */
    private int currentSlotId;
    private PermissionHelper permHelper;

    /**
     * When false, images are shown blurred and slot taps are ignored.
     */
    private boolean needLoadOriginal;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and handed to the picker when the picker is built.
        if (permHelper == null) {
            permHelper = new PermissionHelper(getActivity());
        }
        // A step recreated while the camera or gallery was open keeps the slot of its result.
        if (savedInstanceState != null) {
            currentSlotId = savedInstanceState.getInt("currentSlotId");
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate. Without it, a result that arrives after recreation
        // would target the default 0, which matches no slot case in setSlotImage and is dropped.
        outState.putInt("currentSlotId", currentSlotId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and filled only once and then reused. bindViews must run first
        // because the later calls use the slots and the button. initData must run before
        // showSavedImages because it sets the blur flag that showImage reads.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_merchant_auth_step2, null);
            bindViews(rootView);
            initData();
            showSavedImages();
            refreshNextButton();
        }
        return rootView;
    }

    /**
     * 绑定页面控件
     */
    private void bindViews(View rootView) {
        TextView tvTitle = (TextView) rootView.findViewById(R.id.txt_toolbar_title);
        rootView.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        tvTitle.setText("资质认证");
        // 保存以及下一步按钮
        btnSave = rootView.findViewById(R.id.save_to_cache);
        btnNext = rootView.findViewById(R.id.next_step);
        // Starts disabled; refreshNextButton turns it on once merchantInfo is complete.
        btnNext.setEnabled(false);
        btnSave.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // 营业执照View
        uploadYyzzSlot = createSlot(rootView, R.id.upload_yyzz_layout,
                R.drawable.bg_upload_yyzz, R.string.sp_upload_yyzz);
        // The listener sits on the slot layout itself, so the id it receives is the slot layout
        // id, which is exactly what setSlotImage switches on.
        uploadYyzzSlot.slotView.setOnClickListener(slotClickListener);
        // 身份证正面View
        uploadSfz1Slot = createSlot(rootView, R.id.upload_sfz1_layout,
                R.drawable.bg_merchant_authentication_sfz1, R.string.sp_upload_sfz1);
        uploadSfz1Slot.slotView.setOnClickListener(slotClickListener);
        // 身份证反面View
        uploadSfz2Slot = createSlot(rootView, R.id.upload_sfz2_layout,
                R.drawable.bg_merchant_authentication_sfz2, R.string.sp_upload_sfz2);
        uploadSfz2Slot.slotView.setOnClickListener(slotClickListener);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 加载商户信息
        loadMerchantInfo();
        // 为false时图片模糊显示，且不能重新选择图片
        needLoadOriginal = !ShopJsonMapper.hasBrandId(merchantInfo);
    }

    /**
     * 显示已保存的图片
     */
    private void showSavedImages() {
        // 营业执照
        if (!TextUtils.isEmpty(merchantInfo.getLocalBusinessLicensePic())) {
            // A local file wins over an uploaded URL. Because the path equals the saved one,
            // setSlotImage leaves merchantInfo as it is. If that file is now empty or missing, the
            // slot stays on its placeholder and the remote URL in the else branch is not used.
            setSlotImage(R.id.upload_yyzz_layout, merchantInfo.getLocalBusinessLicensePic());
        } else if (!TextUtils.isEmpty(merchantInfo.getBusinessLicensePic())) {
            // Only a remote URL exists; it is displayed without changing merchantInfo.
            previewSlotImage(R.id.upload_yyzz_layout, merchantInfo.getBusinessLicensePic());
        }
        // 身份证正面
        if (!TextUtils.isEmpty(merchantInfo.getLocalIdCardFrontPic())) {
            setSlotImage(R.id.upload_sfz1_layout, merchantInfo.getLocalIdCardFrontPic());
        } else if (!TextUtils.isEmpty(merchantInfo.getIdCardFrontPic())) {
            previewSlotImage(R.id.upload_sfz1_layout, merchantInfo.getIdCardFrontPic());
        }
        // 身份证反面
        if (!TextUtils.isEmpty(merchantInfo.getLocalIdCardReversePic())) {
            setSlotImage(R.id.upload_sfz2_layout, merchantInfo.getLocalIdCardReversePic());
        } else if (!TextUtils.isEmpty(merchantInfo.getIdCardReversePic())) {
            previewSlotImage(R.id.upload_sfz2_layout, merchantInfo.getIdCardReversePic());
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_toolbar_back) {//返回
            Activity activity = getActivity();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }
            // Inside the verification flow, back returns to the previous step; any other host
            // activity is closed.
            if (activity instanceof MerchantAuthActivity) {
                ((MerchantAuthActivity) activity).goBack();
            } else {
                activity.finish();
            }
        } else if (id == R.id.save_to_cache) {//保存信息到本地
            // Stores the current merchantInfo locally; nothing is uploaded here.
            saveMerchantInfoToCache();
            ToastUtils.showToast("已保存到本地");
        } else if (id == R.id.next_step) {//上传资质信息并进入下一步
            // The loading indicator is hidden at the start of the callback, whatever the outcome.
            showLoading("数据上传中…");
            uploadAuthInfo(new Callback() {
                @Override
                public void run(int code, String message, Object payload) {
                    hideLoading();
                    // uploadAuthInfo posts 1 only after the shop record is accepted; each of its
                    // failure paths posts 0.
                    if (code == 1) {
                        // The local draft is discarded once the server has accepted the data.
                        clearMerchantInfoCache();
                        Activity activity = getActivity();
                        if (!AppUtils.isActivityAlive(activity)) {
                            return;
                        }
                        if (activity instanceof MerchantAuthActivity) {
                            // If a hotspot was already chosen in step 3 (claimHotspot stores it in
                            // merchantInfo), hotspot selection is skipped and step 5 opens;
                            // otherwise step 3 follows.
                            if (merchantInfo.getWifiInfo() != null) {
                                ((MerchantAuthActivity) activity).showStep5();
                            } else {
                                ((MerchantAuthActivity) activity).showStep3();
                            }
                        } else {
                            activity.finish();
                        }
                    } else {
                        // Shows a generic upload-failed text when the failure comes with no
                        // message.
                        if (TextUtils.isEmpty(message)) {
                            ToastUtils.showToast("上传失败");
                        } else {
                            ToastUtils.showToast(message);
                        }
                    }
                }
            });
        }
    }

    /**
     * 选择图片点击事件
     */
    private View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Images cannot be replaced when initData found a brand id.
            if (!needLoadOriginal) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
            // Remembered for onActivityResult, which has no other way to tell which slot the
            // picture belongs to.
            currentSlotId = v.getId();
            // 弹出选择图片方式
            if (picPicker == null) {
                picPicker = new PhotoPicker(MerchantAuthStep2Fragment.this, permHelper);
            }
            picPicker.showPicker();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Requests 0, 1 and 2 are handled as camera, gallery and crop. Any result other than
        // RESULT_OK, such as a cancel, has already returned above.
        if (requestCode == 0) {//拍照
            // The camera photo is read from PhotoPicker's temp path. compressImage receives a
            // limit of 500 * 1024 = 512000, and the path it returns is what the slot stores.
            setSlotImage(currentSlotId,
                    CropImageUtils.compressImage(PhotoPicker.getTempPhotoPath(), 500 * 1024));
        } else if (requestCode == 1) {//相册
            if (data == null) {
                return;
            }
            // The gallery Uri is resolved to a file path and copied to a temp file, and only that
            // copy's path is passed to compressImage.
            String photoPath = FileUtils.getFilePath(getActivity(), data.getData());
            String tempPath = PhotoPicker.copyToTempFile(photoPath);
            setSlotImage(currentSlotId,
                    CropImageUtils.compressImage(tempPath, 500 * 1024));
        } else if (requestCode == 2) {//剪裁
            // The crop screen returns the finished file path in the "img" extra.
            setSlotImage(currentSlotId, data.getStringExtra("img"));
        }
    }

    /**
     * Binds one slot holder to its layout, placeholder background and hint string.
     */
    private UploadSlot createSlot(View parent, int slotId, int bgId, int titleId) {
        UploadSlot slot = new UploadSlot();
        slot.bindSlot(parent, slotId, bgId, titleId);
        return slot;
    }

    /**
     * 营业执照/身份证正反面上传控件
     */
    private class UploadSlot {
        /**
         * The upload button and hint are visible while the slot is empty, and the image view while
         * it holds a picture; showImage switches between them.
         */
        private View slotView;
        private View uploadButton;
        private TextView uploadHint;
        private ImageView imageView;

        /**
         * Child views are looked up inside the given slot layout, so the three slots can share the
         * same child ids.
         */
        private void bindSlot(View parent, int slotId, int bgId, int titleId) {
            slotView = parent.findViewById(slotId);
            uploadButton = slotView.findViewById(R.id.upload_image_button);
            uploadHint = (TextView) slotView.findViewById(R.id.upload_image_text);
            imageView = (ImageView) slotView.findViewById(R.id.upload_image);

            slotView.setBackgroundResource(bgId);
            uploadHint.setText(titleId);
        }

        private void showImage(String urlStr) {
            if (TextUtils.isEmpty(urlStr)) {
                uploadButton.setVisibility(View.VISIBLE);
                uploadHint.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                uploadButton.setVisibility(View.GONE);
                uploadHint.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                String url = ShopJsonMapper.wrapImageUrl(urlStr);
                // Images that may be changed load at full quality; otherwise a custom displayer
                // blurs the bitmap before it is shown.
                if (needLoadOriginal) {
                    ImageLoader.getInstance().displayImage(url, imageView);
                } else {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.displayer(new BitmapDisplayer() {
                        @Override
                        public void display(Bitmap loadedImage, ImageAware imageAware, LoadedFrom loadedFrom) {
                            // BitmapUtils.blur with radius 25 is used only on API 17 and later;
                            // older devices show the image unblurred.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                int blurRadius = 25;
                                Context appContext = WkApplication.getAppContext();
                                imageAware.setImageBitmap(BitmapUtils.blur(appContext, loadedImage, blurRadius));
                            } else {
                                imageAware.setImageBitmap(loadedImage);
                            }
                        }
                    });
                    ImageLoader.getInstance().displayImage(url, imageView, builder.build());
                }
            }
        }
    }

    void setSlotImage(int slotId, String path) {
        // An empty path or a file of size zero or less leaves both the slot and merchantInfo
        // unchanged.
        if (TextUtils.isEmpty(path) || FileUtils.getFileSize(path) <= 0) {
            return;
        }
        // 加载图片
        final String imageUri = "file://" + path;
        switch (slotId) {
            case R.id.upload_yyzz_layout:
                // The picture is shown first; merchantInfo changes only when the path differs from
                // the one already saved.
                uploadYyzzSlot.showImage(imageUri);
                // 保存图片路径
                if (TextUtils.equals(path, merchantInfo.getLocalBusinessLicensePic())) {
                    break;
                }
                // Clearing the remote URL makes uploadImage see an empty URL and upload this file.
                // Example: the licence URL is already set from an earlier upload and the user
                // picks a.jpg. The local path becomes a.jpg, the URL becomes null, and the next
                // upload sends a.jpg.
                merchantInfo.setLocalBusinessLicensePic(path);
                merchantInfo.setBusinessLicensePic(null);
                break;
            case R.id.upload_sfz1_layout:
                uploadSfz1Slot.showImage(imageUri);
                // 保存图片路径
                if (TextUtils.equals(path, merchantInfo.getLocalIdCardFrontPic())) {
                    break;
                }
                merchantInfo.setLocalIdCardFrontPic(path);
                merchantInfo.setIdCardFrontPic(null);
                break;
            case R.id.upload_sfz2_layout:
                uploadSfz2Slot.showImage(imageUri);
                // 保存图片路径
                if (TextUtils.equals(path, merchantInfo.getLocalIdCardReversePic())) {
                    break;
                }
                merchantInfo.setLocalIdCardReversePic(path);
                merchantInfo.setIdCardReversePic(null);
                break;
        }
        // Runs even for an unknown slot id, so the button always matches merchantInfo after a
        // pick.
        refreshNextButton();
    }

    /**
     * Shows an already uploaded image. Unlike setSlotImage, it neither edits merchantInfo nor
     * refreshes the next button; onCreateView refreshes the button after showSavedImages.
     */
    void previewSlotImage(int slotId, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // 加载图片
        switch (slotId) {
            case R.id.upload_yyzz_layout:
                uploadYyzzSlot.showImage(url);
                break;
            case R.id.upload_sfz1_layout:
                uploadSfz1Slot.showImage(url);
                break;
            case R.id.upload_sfz2_layout:
                uploadSfz2Slot.showImage(url);
                break;
        }
    }

    /**
     * Ties the next button to merchantInfo.isComplete() and returns that same value.
     */
    private boolean refreshNextButton() {
        boolean enable = merchantInfo.isComplete();
        btnNext.setEnabled(enable);
        return enable;
    }

    private void uploadAuthInfo(final Callback callback) {
        // All uploads and the shop submission run on a background thread; results reach the caller
        // only through postCallback.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // 上传照片
                DataInterface dataInterface = DataInterface.getInstance(getActivity());

                TaskState taskState;
                // The four images are sent in a fixed order: header, licence, ID front, ID back.
                // The first failure posts 0 with its message and stops. Images uploaded before it
                // keep their new URLs in merchantInfo, so a retry sends only the rest.
                taskState = uploadImage(dataInterface,
                        merchantInfo.getLocalHeaderPic(), merchantInfo.getHeaderPic());
                if (!taskState.isSuccess()) {
                    // 上传失败，直接返回
                    postCallback(callback, 0, taskState.message, null);
                    return;
                }
                // On success the TaskState message is the remote URL, either the fresh one or the
                // one that already existed.
                merchantInfo.setHeaderPic(taskState.message);

                // 上传照片 - 营业执照
                taskState = uploadImage(dataInterface,
                        merchantInfo.getLocalBusinessLicensePic(), merchantInfo.getBusinessLicensePic());
                if (!taskState.isSuccess()) {
                    // 上传失败，直接返回
                    postCallback(callback, 0, taskState.message, null);
                    return;
                }
                merchantInfo.setBusinessLicensePic(taskState.message);

                // 上传照片 - 身份证正面
                taskState = uploadImage(dataInterface,
                        merchantInfo.getLocalIdCardFrontPic(), merchantInfo.getIdCardFrontPic());
                if (!taskState.isSuccess()) {
                    // 上传失败，直接返回
                    postCallback(callback, 0, taskState.message, null);
                    return;
                }
                merchantInfo.setIdCardFrontPic(taskState.message);

                // 上传照片 - 身份证反面
                taskState = uploadImage(dataInterface,
                        merchantInfo.getLocalIdCardReversePic(), merchantInfo.getIdCardReversePic());
                if (!taskState.isSuccess()) {
                    // 上传失败，直接返回
                    postCallback(callback, 0, taskState.message, null);
                    return;
                }
                merchantInfo.setIdCardReversePic(taskState.message);

                // 上传商户信息
                dataInterface = DataInterface.getInstance(getActivity());
                // Sent only after all four images have URLs, so the submitted record carries
                // remote URLs for each of them.
                taskState = dataInterface.queryShop(merchantInfo);
                if (taskState.isSuccess()) {
                    Object payload = taskState.payload;
                    // 保存认证信息
                    merchantInfo.setShopId(AppUtils.parseAuthResult(payload));
                    postCallback(callback, 1, null, taskState.payload);
                } else {
                    postCallback(callback, 0, taskState.message, null);
                }
            }
        });
    }

    /**
     * The returned TaskState message holds the remote URL on success and the error text on
     * failure. An image that already has a URL is not sent again; otherwise localPath is uploaded.
     */
    private TaskState uploadImage(DataInterface dataInterface, String localPath, String urlStr) {
        TaskState taskState = new TaskState();
        if (TextUtils.isEmpty(urlStr)) {
            StatusInfo statusInfo = dataInterface.uploadImage(localPath);
            // A null status gets a fixed network-failure message because there is no server text
            // to show.
            if (statusInfo == null) {
                taskState.setSuccess(false);
                taskState.message = "连接网路失败";
                return taskState;
            }
            if (!statusInfo.success) {
                taskState.setSuccess(false);
                taskState.message = statusInfo.message;
                return taskState;
            }
            taskState.setSuccess(true);
            // After a successful upload, the server's message field is taken as the new image URL.
            taskState.message = statusInfo.message;
        } else {
            taskState.setSuccess(true);
            taskState.message = urlStr;
        }
        return taskState;
    }

}
