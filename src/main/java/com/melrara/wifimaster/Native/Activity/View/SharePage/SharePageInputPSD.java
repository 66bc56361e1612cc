/*
 * Runs the password-entry step of sharing a network. newInstance packs a TWifiInfo and a mode into
 * the arguments, and onCreate passes them to a SharePagePresenter. That presenter is built with a
 * reference to this fragment and holds the mode and every image path. The page collects the
 * password, a personal or business choice, an ID number and up to six document photos. Each upload
 * area records its id in uploadViewId and opens a photo popup. The camera or gallery result comes
 * back through onActivityResult to the presenter, and onImageSelected uses uploadViewId to pick
 * which path field and preview to fill. Submitting validates the input, requires the agreement
 * checkbox, and then hands the data to presenter.submit.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bluefay.log.Logger;
import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.config.ConfigurationManager;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.ShareWifiActivity;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.PhotoPicker;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectImagePopup;
import com.melrara.wifimaster.Native.Activity.WebActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.CropImage.CropImageUtils;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ToastUtils;
import com.melrara.wifimaster.util.WifiSettingsNavigator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

public class SharePageInputPSD extends Fragment implements OnClickListener {
    /**
     * Created in onCreate with this fragment, so every lifecycle method that runs later can use
     * it. Its image path fields are read and written directly by this class.
     */
    private SharePagePresenter presenter;
    private UserProfile userProfile;
    /**
     * Set in onAttach and cleared in onDetach, so code that runs after detach sees null here.
     */
    private Context context;
    private ShareWifiActivity shareActivity;
    private View rootView;
    private TextView nameText;
    private LinearLayout topHalf;
    private LinearLayout bottomHalf;
    private EditText psdEdit;
    private ScrollView scrollView;
    private TextView psdEndText;
    /**
     * Full screen height, used only to set the keyboard-detection threshold in handleLayoutChange.
     */
    private int screenHeight;
    /**
     * Overlay that is made visible and clickable while a submission is in progress, so it takes
     * the taps meant for the form underneath.
     */
    private View coverView;
    private LinearLayout progressLayout;
    private Button okButton;
    private TextView nameEdit;
    private RadioGroup psdRadioGroup;
    private RadioButton personalRadio;
    private RadioButton businessRadio;
    private View psdUploadView;
    private View agreementLayout;
    private TextView agreementText;
    private ImageView agreeIcon;

    private ImageView licenseImg;
    private ImageView idFrontImg;
    private ImageView idBackImg;
    private ImageView missiveImg;
    private ImageView tableBarImg;
    private ImageView nameplateImg;
    private ImageView psdChoseImg;
    private ImageView idBackChoseImg;
    private ImageView idFrontChoseImg;
    private ImageView missiveChoseImg;
    private ImageView tableBarChoseImg;
    private ImageView nameplateChoseImg;
    private EditText idInput;
    private TextView sampleView;
    private View idGroup;
    /**
     * Id of the last upload area the user tapped. It is 0 until one is tapped, and onImageSelected
     * ignores results whose id matches none of its cases.
     */
    private int uploadViewId;

    /**
     * Held only while the popup is open. The popup's click handler dismisses it and sets this
     * field to null.
     */
    private SelectImagePopup photoPopup;

    /**
     * Shared by all six upload areas. It hides the soft keyboard before the popup opens, and it
     * records which area was tapped so the later photo result fills the matching slot.
     */
    private OnClickListener uploadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if ((imm != null)) {
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
                        .getWindowToken(), 0);
            }
            uploadViewId = v.getId();
            showPhotoDialog();
        }
    };

    /**
     * Modes 0 and 1 are the only values onCreate logs an open event for. Any other mode still
     * works, but logs no event.
     */
    public static SharePageInputPSD newInstance(TWifiInfo info, int mode) {
        SharePageInputPSD fragment = new SharePageInputPSD();
        Bundle arg = new Bundle();
        arg.putSerializable("data", info);
        arg.putInt("type", mode);
        fragment.setArguments(arg);
        return fragment;
    }


    /**
     * When presenter.isFinished() returns true, this shows a toast and stays on the page.
     * Otherwise it finishes the activity through context, which has to be attached at that point.
     */
    public void goBack() {
        if (presenter.isFinished()) {
            ToastUtils.showToast(context, "正在分享，请不要退出或返回。");
        } else {
            ((Activity) context).finish();
        }
    }

    // Hides the bottom half when the soft keyboard pushes the layout up, shows it again when it closes.
    public void handleLayoutChange(View parent, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The threshold is a quarter of the screen. For example, with screenHeight 1920 the
        // threshold is 480, so a bottom edge moving from 1800 to 1000 (a change of 800) hides the
        // lower half. A change back of more than 480 shows it again. Layouts where either bottom
        // is 0, such as the first pass, are ignored.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > (screenHeight / 4)) {
            setBottomVisibility(View.GONE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > (screenHeight / 4)) {
            setBottomVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist and hold the wifi info before onResume calls
        // presenter.getWifiInfo().
        presenter = new SharePagePresenter(this);
        screenHeight = com.melrara.wifimaster.util.AppUtils.getScreenHeight(getActivity());
        userProfile = AccountManager.getInstance().getUserInfo();
        Bundle arg = getArguments();
        TWifiInfo wifiInfo = (TWifiInfo) arg.getSerializable("data");
        int mode = arg.getInt("type");
        presenter.setWifiInfo(wifiInfo, mode);
        if (mode == 0) {
            AnalyticsAgent.getInstance().onEvent("apConquerOpen");
        } else if (mode == 1) {
            AnalyticsAgent.getInstance().onEvent("apFindBackOpen");
        }
        // Resets the upload target, so a photo result that arrives before any upload area is
        // tapped changes nothing.
        uploadViewId = 0;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be a ShareWifiActivity, because showResult and the system-WiFi dialog
        // depend on it. Any other host throws ClassCastException here.
        shareActivity = (ShareWifiActivity) getActivity();
        rootView =
                LayoutInflater.from(shareActivity).inflate(R.layout.page_sharewifi_inputpsd, null);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_sharewifi_input);
        nameText = (TextView) rootView.findViewById(R.id.txt_sharewifi_name);
        topHalf = (LinearLayout) rootView.findViewById(R.id.layout_sharewifi_input_tophalf);
        bottomHalf = (LinearLayout) rootView.findViewById(R.id.layout_sharewifi_input_bottomhalf);
        psdEndText = (TextView) rootView.findViewById(R.id.txt_pageshare_psdend);
        psdEdit = (EditText) rootView.findViewById(R.id.edit_sharewifi_psd);

        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_pageshare_progressbar);
        okButton = (Button) rootView.findViewById(R.id.btn_pageshare_ok);
        okButton.setOnClickListener(this);
        nameEdit = (EditText) rootView.findViewById(R.id.edit_sharewifi_name);

        psdRadioGroup = (RadioGroup) rootView.findViewById(R.id.psd_rg);
        personalRadio = (RadioButton) rootView.findViewById(R.id.rb_per);
        businessRadio = (RadioButton) rootView.findViewById(R.id.rb_busi);
        psdUploadView = rootView.findViewById(R.id.page_share_psd_upload);

        licenseImg = (ImageView) rootView.findViewById(R.id.license_iv);
        idBackImg = (ImageView) rootView.findViewById(R.id.idback_img);
        idFrontImg = (ImageView) rootView.findViewById(R.id.idfront_img);
        missiveImg = (ImageView) rootView.findViewById(R.id.missive_img);
        tableBarImg = (ImageView) rootView.findViewById(R.id.tableBar_img);
        nameplateImg = (ImageView) rootView.findViewById(R.id.router_nameplate_img);

        psdChoseImg = (ImageView) rootView.findViewById(R.id.chose_img);
        idBackChoseImg = (ImageView) rootView.findViewById(R.id.choseIdBack_img);
        idFrontChoseImg = (ImageView) rootView.findViewById(R.id.choseIdFront_img);
        missiveChoseImg = (ImageView) rootView.findViewById(R.id.choseMissive_img);
        tableBarChoseImg = (ImageView) rootView.findViewById(R.id.choseTableBar_img);
        nameplateChoseImg = (ImageView) rootView.findViewById(R.id.chose_router_nameplate_img);

        coverView = rootView.findViewById(R.id.cover);
        idInput = (EditText) rootView.findViewById(R.id.edit_sharewifi_id);

        idGroup = rootView.findViewById(R.id.page_share_input_id_group);

        sampleView = (TextView) rootView.findViewById(R.id.sample_view_tv);
        // Paint.setFlags replaces the whole flag set with only the underline flag. It does not add
        // the flag to the existing ones.
        sampleView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        agreementLayout = rootView.findViewById(R.id.shareApAgreementLayout);
        agreementText = (TextView) agreementLayout.findViewById(R.id.tv_shareApAgreement);
        agreeIcon = (ImageView) agreementLayout.findViewById(R.id.agreeProtocol);

        // Runs after every view field is assigned, because the listeners and the agreement text
        // use those fields.
        setupListeners();
        setupAgreementText();
        return rootView;
    }

    /**
     * Returns the "url" entry of the remote "shareApAgreement" config when that config exists.
     * Otherwise it returns the caller's default. Any exception while reading the config is logged,
     * and the default is returned.
     */
    public static String getAgreementUrl(String agreementUrl) {
        try {
            JSONObject obj = ConfigurationManager.getInstance(
                    WkApplication.getAppContext()).getConfig("shareApAgreement");
            if (obj != null) {
                agreementUrl = obj.optString("url", agreementUrl);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        Logger.debug("xxxx....getShareApAgreementUrl  : " + agreementUrl);
        return agreementUrl;
    }

    private void setupAgreementText() {
        // The span starts at offset 12, which is the opening bracket in this text. It ends at the
        // text's length, so only the bracketed title at the end is the tappable link.
        SpannableString spannableString = new SpannableString("分享WiFi需阅读并同意《热点互助分享计划》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent wkIntent = new Intent(context, WebActivity.class);
                // The start uses the stored context rather than the activity, and NEW_TASK allows
                // that context to launch it.
                wkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                wkIntent.putExtra(AppConstants.EXTRA_WEB_TITLE, "热点互助分享计划");
                wkIntent.putExtra(AppConstants.EXTRA_WEB_URL, getAgreementUrl(
                        "https://share-plan.example/app_h5/share_plan/index.html"));
                wkIntent.putExtra(AppConstants.EXTRA_WEB_FLAG, true);
                context.startActivity(wkIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only the color is set. The default underline is not applied, because
                // super.updateDrawState is not called.
                ds.setColor(Color.parseColor("#3fc889"));
            }
        }, 12, "分享WiFi需阅读并同意《热点互助分享计划》".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // A ClickableSpan receives taps only when the TextView has LinkMovementMethod.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(spannableString);
    }

    private void setupListeners() {
        sampleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleDialog(R.string.sp_psd_upload_samp);
            }
        });
        // Choosing personal hides the photo upload and ID sections. Choosing business shows them.
        // The other button is also unchecked by hand.
        psdRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_per) {
                    businessRadio.setChecked(false);
                    psdUploadView.setVisibility(View.GONE);
                    idGroup.setVisibility(View.GONE);
                } else if (checkedId == R.id.rb_busi) {
                    personalRadio.setChecked(false);
                    psdUploadView.setVisibility(View.VISIBLE);
                    idGroup.setVisibility(View.VISIBLE);
                }
            }
        });
        // All six areas share one listener. The clicked view's id, stored in uploadViewId, is what
        // tells the areas apart later.
        rootView.findViewById(R.id.page_share_psd_upload).setOnClickListener(uploadClickListener);
        rootView.findViewById(R.id.page_share_missive_upload).setOnClickListener(uploadClickListener);
        rootView.findViewById(R.id.page_share_idfront_upload).setOnClickListener(uploadClickListener);
        rootView.findViewById(R.id.page_share_idback_upload).setOnClickListener(uploadClickListener);
        rootView.findViewById(R.id.page_share_tablebar_upload).setOnClickListener(uploadClickListener);
        rootView.findViewById(R.id.page_share_router_nameplate_upload).setOnClickListener(uploadClickListener);
        // Both the whole row and the text itself are registered here. onClick decides whether a
        // tap on the text counts as a toggle.
        agreementLayout.setOnClickListener(this);
        agreementText.setOnClickListener(this);
    }

   
    /**
     * The popup is anchored to getView(), so this only works after onCreateView has returned a
     * root view.
     */
    void showPhotoDialog() {
        photoPopup = new SelectImagePopup(getActivity(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed and released before the camera or gallery starts, so it
                // is not left open behind them.
                photoPopup.dismiss();
                photoPopup = null;
                if (view.getId() == R.id.btn_take_photo) {
                    takePhoto();
                } else if (view.getId() == R.id.btn_pick_photo) {
                    pickPhoto();
                }
            }
        });
        photoPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * The camera writes straight to the file at presenter.getHeadImagePath(). onActivityResult
     * with request code 0 reads that same path back.
     */
    void takePhoto() {
        File file = FileUtils.getFileByPath(presenter.getHeadImagePath());
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(file));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        startActivityForResult(intent, 0);
    }

    /**
     * The gallery chooser starts only after the storage permission is granted. If it is denied,
     * nothing happens. Request code 1 sends the result to the pick branch of onActivityResult.
     */
    void pickPhoto() {
        new PermissionHelper(getActivity()).requestPermissionsWithCallback(
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
                        }
                    }
                },
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }



    /**
     * Inflates a dialog with the given title and loads the sample image from a remote URL into its
     * body. Tapping the bottom text closes the dialog.
     */
    private void showSampleDialog(int titleRes) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View root = LayoutInflater.from(context).inflate(R.layout.psd_pic_show,null);
        TextView title = (TextView) root.findViewById(R.id.title);
        TextView bottom = (TextView) root.findViewById(R.id.bottom);
        ImageView body = (ImageView) root.findViewById(R.id.body);
        title.setText(titleRes);
        ImageLoader.getInstance().displayImage("http://images.example/psd_upload_sample.png", body);

        dialog.setView(root);
        // show() returns the dialog it built. Holding it in a final local lets the click handler
        // below dismiss it.
        final AlertDialog alertDialog = dialog.show();

        bottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * presenter.cancel() runs on detach whenever the presenter exists. The context is cleared
     * first.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        if (presenter != null) {
            presenter.cancel();
        }
    }

    /**
     * Runs every time the page becomes visible again, for example after returning from the camera.
     * It reapplies the names, the photo previews and the checkbox icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        setWifiNames(presenter.getWifiInfo().ssid, presenter.getHint().notice);
        refreshImages();
        updateAgreementCheck();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_pageshare_ok) {
            submit();
        } else if (viewId == R.id.shareApAgreementLayout) {
            toggleAgreement();
        } else if (viewId == R.id.tv_shareApAgreement) {
            // A selection start and end of -1 mean no selection is set, so only then does a tap on
            // the text toggle the agreement. This stops taps that LinkMovementMethod handles as a
            // link tap from also flipping the checkbox.
            int start = agreementText.getSelectionStart();
            int end = agreementText.getSelectionEnd();
            if (start == -1 && end == -1) {
                toggleAgreement();
            }
        }
    }

    /**
     * The agreed state lives only in the row's tag as a Boolean. A missing or non-Boolean tag
     * counts as false, so the first toggle sets it to true.
     */
    private void toggleAgreement() {
        boolean isAgree = false;
        Object tag = agreementLayout.getTag();
        if (tag instanceof Boolean) {
            isAgree = (boolean) tag;
        }
        agreementLayout.setTag(!isAgree);
        updateAgreementCheck();
    }

    /**
     * Uses the same tag reading as toggleAgreement and submit, so all three agree on the checkbox
     * state.
     */
    private void updateAgreementCheck() {
        boolean isAgree = false;
        Object tag = agreementLayout.getTag();
        if (tag instanceof Boolean) {
            isAgree = (boolean) tag;
        }
        int resId = isAgree ?
                R.drawable.icon_merchant_authentication_checked
                : R.drawable.icon_merchant_authentication_unchecked;
        agreeIcon.setImageResource(resId);
    }

    /**
     * The analytics event depends on the mode: mode 0 logs one event, and every other mode logs
     * the find-back event.
     */
    private void submit() {
        if (presenter.getMode() == 0) {
            AnalyticsAgent.getInstance().onEvent("apConquerSubmitClick");
        } else {
            AnalyticsAgent.getInstance().onEvent("apFindBackSubmitClick");
        }
        String psd = psdEdit.getText().toString();
        // Only the name is trimmed. The password is passed exactly as typed.
        String ssid = trimText(nameEdit.getText().toString());

        // The checker gets the password, whether personal is selected, five of the presenter's
        // image paths and the ID text. Its check result decides whether the agreement is checked
        // next; otherwise its error message is shown.
        SharePageInputChecker wifiPasswordChecker = new SharePageInputChecker(context, psd, personalRadio.isChecked(),
                presenter.firstImagePath, presenter.headImagePath, presenter.secondImagePath,
                presenter.thirdImagePath, presenter.backupImagePath, String.valueOf(idInput.getText()));
        if (wifiPasswordChecker.check()) {
            boolean isAgree = false;
            Object tag = agreementLayout.getTag();
            if (tag instanceof Boolean) {
                isAgree = (boolean) tag;
            }
            // Input that passes validation is still held back until the agreement tag is true.
            if (!isAgree) {
                ToastUtils.showToast(context, "请先阅读并同意《热点互助分享计划》");
            } else {
                // Hides the soft keyboard before submitting, using the activity's decor view
                // window token.
                InputMethodManager imm = (InputMethodManager) shareActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if ((imm != null)) {
                    imm.hideSoftInputFromWindow(shareActivity.getWindow().getDecorView()
                            .getWindowToken(), 0);
                }
                SharePageInfo shareInfo = new SharePageInfo();
                // shareType is always 1 here, whichever radio button is selected.
                shareInfo.shareType = 1;
                shareInfo.idNumber = String.valueOf(idInput.getText());
                shareInfo.phoneNumber = userProfile.phoneNumber;
                presenter.submit(psd, ssid, shareInfo);
            }
        } else {
            ToastUtils.showToast(context, wifiPasswordChecker.getErrorMessage());
        }
    }

    /**
     * Returns "" for null or whitespace-only text, and the trimmed text otherwise. For example, "
     * home " becomes "home" and "   " becomes "".
     */
    private String trimText(String text) {
        if (text == null) {
            return "";
        } else if (text.trim().length() == 0) {
            return "";
        }
        return text.trim();
    }

    /**
     * Asks both the parent and the scroll view for a new layout after the visibility change.
     */
    public void setBottomVisibility(int visibility) {
        bottomHalf.setVisibility(visibility);
        bottomHalf.getParent().requestLayout();
        scrollView.requestLayout();
        // Scrolling is posted so it runs after the new layout pass, once the scroll range reflects
        // the changed visibility.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    void setWifiNames(String name, String psdEnd) {
        nameText.setText(name);
        psdEndText.setText(psdEnd);
    }

    /**
     * Restores any preview whose path is already stored on the presenter and hides that slot's
     * placeholder icon. Empty or null paths leave the slot unchanged.
     */
    void refreshImages() {
        if (!TextUtils.isEmpty(presenter.firstImagePath)) {
            psdChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.firstImagePath, licenseImg);
        }
        if (!TextUtils.isEmpty(presenter.headImagePath)) {
            idFrontChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.headImagePath, idFrontImg);
        }
        if (!TextUtils.isEmpty(presenter.extraImagePath)) {
            nameplateChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.extraImagePath, nameplateImg);
        }
        if (!TextUtils.isEmpty(presenter.secondImagePath)) {
            idBackChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.secondImagePath, idBackImg);
        }
        if (!TextUtils.isEmpty(presenter.thirdImagePath)) {
            missiveChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.thirdImagePath, missiveImg);
        }
        if (!TextUtils.isEmpty(presenter.backupImagePath)) {
            tableBarChoseImg.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + presenter.backupImagePath, tableBarImg);
        }
    }

    /**
     * Disables the OK button and puts the clickable cover over the form. It reuses the name and
     * notice fields to show the hint's title and message.
     */
    void showProgress(ShareHint shareHint) {
        progressLayout.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
        coverView.setVisibility(View.VISIBLE);
        coverView.setClickable(true);
        nameText.setText(shareHint.title);
        psdEndText.setText(shareHint.message);
    }

    /**
     * Reverses showProgress, giving the form back to the user.
     */
    void hideProgress(ShareHint shareHint) {
        progressLayout.setVisibility(View.INVISIBLE);
        okButton.setEnabled(true);
        coverView.setVisibility(View.GONE);
        coverView.setClickable(false);
        // Restores the network name and the notice that showProgress replaced.
        nameText.setText(presenter.getWifiInfo().ssid);
        psdEndText.setText(shareHint.notice);
    }

    /**
     * Passes the presenter's mode so the host activity can choose the matching result page.
     */
    void showResult(int resultCode) {
        shareActivity.showResultPage(resultCode, presenter.mode);
    }

    /**
     * The message includes the OS release and the network's SSID. The positive button opens the
     * system WiFi settings.
     */
    public void showSystemWifiDialog(TWifiInfo wifiInfo) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(shareActivity)
                .setTitle("提示")
                .setMessage("你系统版本是" + Build.VERSION.RELEASE +
                        ",需要你前往 系统设置 > WLAN > 取消保存或删除" + wifiInfo.ssid + "网络后，再进行分享申请");
        // Left empty, so this button only closes the dialog.
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.setPositiveButton("前往系统WiFi列表", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                WifiSettingsNavigator.openWifiSettings(shareActivity);
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Any result other than RESULT_OK, including a cancelled camera or picker, is ignored before
     * the request code is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String outPath;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) { // take photo
            // Copies the camera output from the same path that takePhoto gave the camera. It is
            // then compressed with a 500 * 1024 = 512000 argument before going to the presenter.
            outPath = PhotoPicker.copyToTempFile(presenter.getHeadImagePath());
            presenter.onImageSelected(CropImageUtils.compressImage(outPath, 500 * 1024));
        } else if (requestCode == 1) { // pick photo
            // A gallery result with no data is skipped. Otherwise the URI is resolved to a file
            // path, copied to a temp file, and compressed with the same 512000 argument.
            if (data != null) {
                Uri uri = data.getData();
                String imagePath = PhotoPicker.copyToTempFile(FileUtils.getFilePath(getActivity(), uri));
                outPath = CropImageUtils.compressImage(imagePath, 500 * 1024);
                presenter.onImageSelected(outPath);
            }
        } else if (requestCode == 2) {
            // Request code 2 takes an image path that is already prepared, from the "img" extra.
            String img = data.getStringExtra("img");
            presenter.onImageSelected(img);
        }
    }

    /**
     * Routes a finished image to the slot last tapped. For example, if uploadViewId is
     * page_share_idfront_upload, the path goes to presenter.headImagePath and the front-ID
     * preview. Only the first slot also forces its preview view to be visible.
     */
    void onImageSelected(String path) {
        String imageUri = "file://" + path;
        switch (uploadViewId) {
            case R.id.page_share_psd_upload:
                presenter.firstImagePath = path;
                licenseImg.setVisibility(View.VISIBLE);
                psdChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, licenseImg);
                break;
            case R.id.page_share_idback_upload:
                presenter.secondImagePath = path;
                idBackChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, idBackImg);
                break;
            case R.id.page_share_idfront_upload:
                presenter.headImagePath = path;
                idFrontChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, idFrontImg);
                break;
            case R.id.page_share_missive_upload:
                presenter.thirdImagePath = path;
                missiveChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, missiveImg);
                break;
            case R.id.page_share_tablebar_upload:
                presenter.backupImagePath = path;
                tableBarChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, tableBarImg);
                break;
            case R.id.page_share_router_nameplate_upload:
                presenter.extraImagePath = path;
                nameplateChoseImg.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(imageUri, nameplateImg);
                break;
            default:
                break;
        }
    }
}
