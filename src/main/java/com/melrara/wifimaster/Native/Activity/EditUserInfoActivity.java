/*
 * Edits the signed-in user's profile in three steps. onCreate fills the views from the UserProfile
 * that AccountManager returns. A new head picture goes from the camera or the gallery to
 * CropActivity, with onActivityResult linking the steps. save then runs the upload and the edit on
 * a background thread and posts the outcome back through handler. cropPath joins the last two
 * steps: only a finished crop sets it, and save uploads it and sends the returned URL, or else
 * sends the current avatar URL again.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectImagePopup;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.TheThird.CropImage.CropActivity;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 编辑资料: the nickname, sex and head picture that AccountManager.editUserInfo sends. A new head
 * picture (camera or gallery, then cropped) is uploaded first and its URL is sent.
 */
public class EditUserInfoActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult tells apart; a camera or gallery result leads on to a
     * crop.
     */
    private static final int CODE_CAMERA = 1;
    private static final int CODE_GALLERY = 2;
    private static final int CODE_CROP = 3;

    private ImageView headView;
    private EditText nicknameEdit;
    private RadioGroup sexGroup;
    private SelectImagePopup photoPopup;
    /**
     * A fixed file in the app's root dir. The camera writes its picture here, and a camera result
     * is cropped from here.
     */
    private String headPath;
    // the cropped new head picture, null while the head is unchanged
    private String cropPath;
    /**
     * Created on the main thread, so posts from the background save run there. onDestroy clears
     * it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);

        findViewById(R.id.layout_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_toolbar_title)).setText(R.string.edit_user_title);

        UserProfile profile = AccountManager.getInstance().getUserInfo();
        headView = (ImageView) findViewById(R.id.img_edituser_head);
        // A null or empty URL loads nothing, and the view stays as it was inflated.
        if (profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
            ImageLoader.getInstance().displayImage(profile.avatarUrl, headView);
        }
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPopup();
            }
        });

        nicknameEdit = (EditText) findViewById(R.id.edit_edituser_nickname);
        nicknameEdit.setText(profile.nickname);
        sexGroup = (RadioGroup) findViewById(R.id.group_edituser_sex);
        // Gender 1 checks male and 2 checks female. Any other value leaves both unchecked, and
        // save then sends an empty sex.
        if (profile.gender == 1) {
            sexGroup.check(R.id.radio_edituser_male);
        } else if (profile.gender == 2) {
            sexGroup.check(R.id.radio_edituser_female);
        }
        headPath = AppConstants.AppDirs.getRootDir() + "/userhead.png";

        findViewById(R.id.btn_edituser_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showPhotoPopup() {
        photoPopup = new SelectImagePopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPopup.dismiss();
                if (v.getId() == R.id.btn_take_photo) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Grants the camera app write access to the output URI.
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(FileUtils.getFileByPath(headPath)));
                    startActivityForResult(intent, CODE_CAMERA);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Choose Picture"), CODE_GALLERY);
                }
            }
        });
        photoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or crop ends here, leaving cropPath and the shown head as
        // they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A gallery result without data matches neither this branch nor the crop branch below, so
        // it is ignored.
        if (requestCode == CODE_CAMERA || (requestCode == CODE_GALLERY && data != null)) {
            String path = headPath;
            if (requestCode == CODE_GALLERY) {
                Uri uri = data.getData();
                // The document path is tried first. A null or empty result falls back to looking
                // the path up by media id.
                path = FileUtils.getPathFromDocumentUri(this, uri);
                if (path == null || path.length() == 0) {
                    path = FileUtils.getPathFromMediaId(uri, this);
                }
            }
            // Both sources reach CropActivity with the same path extra, and its answer comes back
            // under CODE_CROP.
            startActivityForResult(new Intent(this, CropActivity.class).putExtra("path", path), CODE_CROP);
        } else if (requestCode == CODE_CROP) {
            // The cropped file's path arrives in the img extra. It is shown through a file URL and
            // kept for save.
            cropPath = data.getStringExtra("img");
            ImageLoader.getInstance().displayImage("file://" + cropPath, headView);
        }
    }

    private void save() {
        final String nickname = nicknameEdit.getText().toString().trim();
        RadioButton sexButton = (RadioButton) findViewById(sexGroup.getCheckedRadioButtonId());
        // The checked button's own label is sent as the sex, or an empty string when no button is
        // checked.
        final String sex = sexButton == null ? "" : sexButton.getText().toString();
        final WaitingDialog dialog = new WaitingDialog(this, "正在保存");
        dialog.show();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String avatar = AccountManager.getInstance().getUserInfo().avatarUrl;
                if (cropPath != null) {
                    // "" when the upload failed: nothing is saved then
                    avatar = AccountManager.getInstance().uploadImage(EditUserInfoActivity.this, cropPath);
                }
                // Example: when cropPath is set and the upload returns an empty string, success is
                // false and editUserInfo is never called. With no crop, success is editUserInfo's
                // own result.
                final boolean success = (cropPath == null || avatar.length() > 0)
                        && AccountManager.getInstance().editUserInfo(EditUserInfoActivity.this, nickname, sex, avatar);
                // The result returns through the main-thread handler, because dismissing the
                // dialog, showing a toast and finish all need the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (success) {
                            ToastUtils.showToast(EditUserInfoActivity.this, "保存成功");
                            finish();
                        } else {
                            ToastUtils.showToast(EditUserInfoActivity.this, "保存失败，请稍后重试");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops a result post that is still pending, so it cannot reach a destroyed screen. The
        // background work itself still runs to the end.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
