/*
 * Lets the user submit a hotspot for verification by collecting a venue name and a cropped photo,
 * uploading them off the UI thread, and showing either an entry form or a status panel. The caller
 * passes the network info and a UserSettings status object in the intent. updateAuthStatus reads
 * that object's status field to choose the layout, and onBackPressed hands the same object back as
 * the result. Camera and gallery results are chained into a crop activity through
 * onActivityResult, and the cropped path is what the save handler uploads. Background work reports
 * back through the shared handler, whose queue onDestroy clears.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectImagePopup;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.UserSettings;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.CropImage.CropActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.io.File;

public class WifiAuthActivity extends BaseActivity {

    /**
     * Network supplied by the caller. Its ssid seeds both name labels, and its apId identifies the
     * hotspot in the submit request.
     */
    private TWifiInfo wifiInfo;
    /**
     * Status object received from the caller and returned to it unchanged in identity. A
     * successful submit mutates it in place rather than replacing it.
     */
    private UserSettings authStatus;

    /**
     * Entry form. Every branch of updateAuthStatus shows exactly one of this view and doingLayout
     * and hides the other.
     */
    private View wifiAuthLayout;
    private RelativeLayout nameLayout;
    private TextView nameText;
    private LinearLayout picLayout;
    private ImageView picView;
    private ImageButton pickerButton;
    private Button saveButton;

    /**
     * Status panel: hint icon and text, result badge, rejection reason and a single action button
     * whose behaviour depends on the status.
     */
    private View doingLayout;
    private TextView doingNameText;
    private ImageView doingHintImage;
    private TextView doingHintText;
    private Button doingOkButton;
    private ImageView doingResultImage;
    private TextView doingReasonText;
    /**
     * Fixed file the camera writes into, set in onCreate under the app root dir. Each capture
     * reuses it, so a new photo overwrites the previous one.
     */
    private String photoPath;
    /**
     * Path of the cropped image to upload. The empty string means nothing is chosen yet, and the
     * save handler rejects that case.
     */
    private String imagePath;

    private SelectImagePopup picker;

    /**
     * Request codes used to tell results apart in onActivityResult. Only their distinctness
     * matters.
     */
    private final int requestEditName = 0;
    private final int requestTakePhoto = 2;
    private final int requestPickPhoto = 3;
    private final int requestCrop = 5;

    /**
     * Built when the activity is constructed on the main thread, so runnables posted from the
     * background upload run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    private WaitingDialog progressDialog;


    @Override
    public void onDestroy() {
        // Discards runnables still queued on the handler, so a queued upload outcome does not run
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the picker, camera, crop or name editor logs the
        // open event again.
        AnalyticsAgent.getInstance().onEvent("wifiAuthOpen");
    }

    @Override
    public void onBackPressed() {
        // Back, the toolbar arrow and the status panel's approve or pending button all end here.
        // The result is always RESULT_OK with authStatus under the key "authStatus", whether or
        // not anything was submitted.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("authStatus", authStatus);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_auth);

        ((LinearLayout)findViewById(R.id.layout_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView)findViewById(R.id.txt_toolbar_title)).setText("热点认证");

        // Both extras must be present: wifiInfo.ssid and authStatus fields are read below without
        // null checks.
        wifiInfo = (TWifiInfo) getIntent().getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        authStatus = (UserSettings) getIntent().getSerializableExtra("authStatus");

        wifiAuthLayout = findViewById(R.id.layout_wifi_auth);
        wifiAuthLayout.setVisibility(View.VISIBLE);

        doingLayout = findViewById(R.id.layout_apauth_doing);
        doingLayout.setVisibility(View.GONE);

        nameLayout = (RelativeLayout)findViewById(R.id.layout_apauth_name);
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNameEditor();
            }
        });
        nameText = (TextView)findViewById(R.id.txt_apauth_name);
        nameText.setText(wifiInfo.ssid);

        doingNameText = (TextView)findViewById(R.id.txt_wifiauth_doing_name);
        doingNameText.setText(wifiInfo.ssid);

        doingHintImage = (ImageView)findViewById(R.id.img_wifiauth_doing_hint);
        doingHintText = (TextView)findViewById(R.id.txt_wifiauth_doing_hint);
        doingResultImage = (ImageView)findViewById(R.id.img_wifiauth_doing_result);
        doingOkButton = (Button)findViewById(R.id.btn_wifiauth_doing_ok);

        doingReasonText = (TextView)findViewById(R.id.txt_wifiauth_doing_reason);

        // Moves the cursor to the end only when the label holds Spannable text. Otherwise the
        // block is skipped.
        CharSequence text = nameText.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }

        RelativeLayout exampleLayout = (RelativeLayout)findViewById(R.id.layout_authwifi_example);
        exampleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Shows the requirements for verified hotspots in a dialog whose only button just closes
        // it.
        TextView protolText = (TextView)findViewById(R.id.txt_apauth_protol);
        protolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WifiAuthActivity.this)
                        .setMessage("认证热点用户要求：\n" +
                                "1.身份信息真实可靠，并愿意为提交的信息负法律责任。\n" +
                                "2.用户承诺对使用其分享的热点的其他用户不进行任何违法行为的侵犯。\n"+
                                "3.用户承诺在其热点与万能钥匙以及热点主人平台上不进行任何违反法律违反国家利益的信息发布。\n"+
                                "4.示例科技具有对热点认证机制的最终解释权。");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });

        picLayout = (LinearLayout)findViewById(R.id.layout_apauth_pic);
        picView = (RoundedImageView)findViewById(R.id.img_apauth_pic);
        picView.setTag(0);
        pickerButton = (ImageButton)findViewById(R.id.img_apauth_picker);
        pickerButton.setTag(0);

        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicturePicker();
            }
        });

        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicturePicker();
            }
        });

        saveButton = (Button)findViewById(R.id.btn_apauth_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is the only field checked on the UI thread. An empty name shows a toast
                // and sends nothing, while the image is checked later in the background task.
                if (nameText.getText().length() == 0) {
                    ToastUtils.showToast(WifiAuthActivity.this, "场所信息缺失,请返回编辑页面填写");
                    return;
                }
                // The dialog stays up until one of the three posted outcomes (success, failed
                // upload or request, no image) dismisses it.
                progressDialog = new WaitingDialog(WifiAuthActivity.this, "正在提交资料");
                progressDialog.show();
                // The image upload and the auth request are network calls, so they run off the UI
                // thread. Each branch posts its UI changes back through handler.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The flow has two stages. First the cropped file is uploaded and a URL
                        // comes back, where an empty URL means the upload failed. Then apId, the
                        // current name and that URL are sent, and the boolean reply picks the
                        // outcome.
                        if (imagePath.length() > 0) {
                            final String imgUrl = AccountManager.getInstance().uploadImage(WifiAuthActivity.this, imagePath);
                            if (imgUrl.length() > 0) {
                                final boolean success = DataInterface.getInstance(WifiAuthActivity.this).sendWifiAuthRequest(
                                        wifiInfo.apId, nameText.getText().toString(), imgUrl);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            progressDialog.dismiss();
                                            ToastUtils.showToast(WifiAuthActivity.this, "资料提交成功");
                                            // Disabling save stops the same data from being sent
                                            // twice, even though updateAuthStatus is about to hide
                                            // the form.
                                            saveButton.setEnabled(false);
                                            picLayout.setOnClickListener(null);
                                            // After a successful submit the status becomes
                                            // STATUS_PENDING (under review). updateAuthStatus then
                                            // swaps the form for the review layout, and
                                            // onBackPressed returns this same object to the
                                            // caller.
                                            authStatus.status = UserSettings.STATUS_PENDING;
                                            updateAuthStatus(authStatus);
                                            FileUtils.getFileByPath(imagePath);
                                            // Clearing the path means any later submit needs a
                                            // freshly chosen picture.
                                            imagePath = "";
                                        } else {
                                            progressDialog.dismiss();
                                            ToastUtils.showToast(WifiAuthActivity.this, "资料提交失败");
                                        }
                                    }
                                });

                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        ToastUtils.showToast(WifiAuthActivity.this, "资料提交失败");
                                    }
                                });

                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    ToastUtils.showToast(WifiAuthActivity.this, "未选择图片，资料提交失败");
                                }
                            });

                        }
                    }
                });
            }
        });

        // Set before any picker can run, because both the camera intent and the crop step read
        // this path.
        this.photoPath = AppConstants.AppDirs.getRootDir() + "/wifiauth.png";
        imagePath = "";

        // Picks the initial layout from the received status before any user action.
        this.updateAuthStatus(this.authStatus);
        // A non-empty store replaces the SSID, but only on the status layout. The form keeps
        // the SSID.
        if (this.authStatus.store != null && this.authStatus.store.length() > 0) {
           doingNameText.setText(this.authStatus.store);
        }
    }

    /**
     * Opens the shared text editor with the current name and a 4–20 character limit with
     * special-character checking. The edited text returns with requestEditName under the key
     * "content".
     */
    private void openNameEditor() {
        Intent intent = new Intent(this, EditTextActivity.class);
        intent.putExtra(AppConstants.EXTRA_EDIT_TITLE, "经营场所名称");
        intent.putExtra(AppConstants.EXTRA_EDIT_HINT, "请输入名称");
        intent.putExtra(AppConstants.EXTRA_EDIT_TIP, "4-20个字符，不包括特殊字符");

        intent.putExtra(AppConstants.EXTRA_EDIT_CONTENT, nameText.getText());
        intent.putExtra(AppConstants.EXTRA_EDIT_MAX_LENGTH, 20);
        intent.putExtra(AppConstants.EXTRA_EDIT_MIN_LENGTH, 4);
        intent.putExtra(AppConstants.EXTRA_EDIT_CHECK_SPECIAL, true);
        startActivityForResult(intent, requestEditName);
    }

    /**
     * Builds a new popup on every call. The picker field holds the latest one so its own listener
     * can dismiss it before acting on the choice.
     */
    private void showPicturePicker() {


        picker = new SelectImagePopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
                switch (v.getId()) {
                    case R.id.btn_pick_photo: {
                        // For the gallery, write-storage permission is requested first, and the
                        // chooser opens only if it is granted. A denial does nothing further.
                        PermissionHelper permissionHelper = new PermissionHelper(WifiAuthActivity.this);
                        permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess){
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent,
                                            "Choose Picture"), requestPickPhoto);
                                }
                            }
                        }, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                    }
                    break;

                    case R.id.btn_take_photo: {
                       File file = FileUtils.getFileByPath(photoPath);
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Uri contentUri = FileUtils.getUriForFile(file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        }
                        startActivityForResult(intent, requestTakePhoto);
                    }
                    break;

                }
            }
        });
        // Anchored to the form root so the popup slides in at the bottom of the screen.
        picker.showAtLocation((View) findViewById(R.id.layout_wifi_auth),
                Gravity.BOTTOM, 0, 0);
    }


    /**
     * Chooses the visible layout from status.status. STATUS_APPROVED means approved, STATUS_PENDING pending,
     * and STATUS_REJECTED rejected, with the reason shown and a retry button. Any other kind shows the
     * submission form.
     */
    private void updateAuthStatus(UserSettings status) {

        // Example: an object arriving with STATUS_REJECTED and reason "R" shows the rejected panel
        // with "R" and the retry button. After retry and a successful submit, this method runs
        // again with STATUS_PENDING and switches to the waiting panel.
        if (status.status == UserSettings.STATUS_APPROVED) {
            wifiAuthLayout.setVisibility(View.GONE);
            doingLayout.setVisibility(View.VISIBLE);
            doingHintImage.setImageResource(R.drawable.accreditation_approved);
            doingHintText.setText("热点审核通过");
            doingHintText.setTextColor(ContextCompat.getColor(this, R.color.text_green));
            doingOkButton.setBackgroundResource(R.drawable.green_corner_backgroud);
            // The button's listener is replaced on each call, so its action always matches the
            // status last passed in.
            doingOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            doingResultImage.setImageResource(R.drawable.approved);
            doingResultImage.setVisibility(View.VISIBLE);

        } else if (status.status == UserSettings.STATUS_PENDING) {
            wifiAuthLayout.setVisibility(View.GONE);
            doingLayout.setVisibility(View.VISIBLE);
            doingHintImage.setImageResource(R.drawable.accreditation_wait);
            doingHintText.setText("热点审核中，请耐心等待");
            doingHintText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            doingOkButton.setBackgroundResource(R.drawable.blue_corner_backgroud);
            doingOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // A resubmit after a rejection comes here: its reason and retry label go.
            doingOkButton.setText(R.string.edit_auth_ok);
            doingReasonText.setText("");
            doingResultImage.setVisibility(View.GONE);
        } else if (status.status == UserSettings.STATUS_REJECTED) {
            wifiAuthLayout.setVisibility(View.GONE);
            doingLayout.setVisibility(View.VISIBLE);
            doingHintImage.setImageResource(R.drawable.accreditation_rejected);
            doingHintText.setText("热点审核未通过");
            doingHintText.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
            doingOkButton.setBackgroundResource(R.drawable.blue_corner_backgroud);
            // Retry only switches back to the form. status.status is left unchanged until a new
            // submit succeeds.
            doingOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiAuthLayout.setVisibility(View.VISIBLE);
                    doingLayout.setVisibility(View.GONE);
                }
            });
            doingOkButton.setText("重新认证");
            // The rejected badge reuses doingResultImage, which the pending branch hides again.
            doingResultImage.setImageResource(R.drawable.rejected);
            doingResultImage.setVisibility(View.VISIBLE);
            doingReasonText.setText(status.reason);
        } else {
            wifiAuthLayout.setVisibility(View.VISIBLE);
            doingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK fall through every branch, so a cancelled camera, gallery,
        // crop or edit leaves the current state untouched.
        if (resultCode == RESULT_OK && requestCode == requestTakePhoto) {
            // The camera has already written the photo to photoPath, so that path goes straight to
            // cropping.
            Intent intent = new Intent(WifiAuthActivity.this, CropActivity.class);
            intent.putExtra("path", photoPath);
            startActivityForResult(intent, requestCrop);

        } else if (resultCode == RESULT_OK && requestCode == requestPickPhoto) {
            if (null != data) {
                Uri uri = data.getData();

                // This local shadows the field, which is set only once cropping succeeds. The path
                // is resolved from a document URI on KitKat or later and from a content URI before
                // that. If the result is null or empty, a media-id lookup is tried as a fallback.
                String imagePath = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    imagePath = FileUtils.getPathFromDocumentUri(this, uri);
                } else {
                    imagePath = FileUtils.getPathFromContentUri(this, uri);
                }
                if (imagePath == null || imagePath.length() == 0) {
                    imagePath = FileUtils.getPathFromMediaId(uri, this);
                }
                Intent intent = new Intent(WifiAuthActivity.this, CropActivity.class);
                intent.putExtra("path", imagePath);
                startActivityForResult(intent, requestCrop);


            }
        } else if (resultCode == RESULT_OK && requestCode == requestCrop) {
            this.imagePath = data.getStringExtra("img");
            picView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + this.imagePath, picView);

        } else if (resultCode == RESULT_OK && requestCode == requestEditName) {
            // The edited name replaces the form label and is what the next submit sends. The
            // status panel's name label is not updated here.
            String outText = data.getStringExtra("content");
            nameText.setText(outText);
        }
    }
}
