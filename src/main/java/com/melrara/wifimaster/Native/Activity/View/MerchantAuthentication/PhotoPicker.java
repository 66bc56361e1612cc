/*
 * Lets a fragment, from either the support library or the framework, obtain an image from the
 * camera or from a content picker. show opens a bottom popup, and the chosen button requests the
 * needed permissions through PermissionHelper. It then starts the camera or picker intent with
 * startActivityForResult under the request code stored by show, so the image arrives in the
 * fragment's onActivityResult. The callback is used only to report code 2 when the popup closes
 * without a choice. Camera output goes to a fixed head photo file, which getTempPhotoPath can copy
 * to a uniquely named file.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.View.popup.SelectImagePopup;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;

import java.io.File;

public class PhotoPicker {

    /**
     * Each constructor sets only one of these two fields. The helper methods below check the
     * support fragment first.
     */
    private android.support.v4.app.Fragment supportFragment;
    private Fragment fragment;
    private PermissionHelper permissionHelper;
    private SelectImagePopup popup;

    private Callback callback;
    private int cameraRequestCode;
    private int pickRequestCode;

    /**
     * True from show until a popup button is tapped. The dismiss listener reads it to tell a plain
     * dismissal from a choice.
     */
    private boolean photoPending;

    public PhotoPicker(android.support.v4.app.Fragment fragment, PermissionHelper permissionHelper) {
        supportFragment = fragment;
        this.permissionHelper = permissionHelper;
    }

    public PhotoPicker(Fragment fragment, PermissionHelper permissionHelper) {
        this.fragment = fragment;
        this.permissionHelper = permissionHelper;
    }

    /**
     * Uses request code 0 for the camera and 1 for the picker, with no dismissal callback.
     */
    public void showPicker() {
        show(0, 1, null);
    }

    public void show(int cameraRequestCode, int pickRequestCode, Callback callback) {
        // The popup and its listeners are built once, with the activity current at the first call.
        // Later calls only refresh the callback and request codes, which the listeners read from
        // the fields when they fire.
        if (popup == null) {
            popup = new SelectImagePopup(getActivityContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before dismiss because dismissing runs the dismiss listener, which
                    // would otherwise report code 2 for a real choice.
                    photoPending = false;
                    popup.dismiss();
                    if (v.getId() == R.id.btn_take_photo) {
                        permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                takePhoto();
                            }
                        }, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

                    } else if (v.getId() == R.id.btn_pick_photo) {
                        permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                pickPhoto();
                            }
                        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    }
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (photoPending && PhotoPicker.this.callback != null) {
                        PhotoPicker.this.callback.run(2, null, null);
                    }
                }
            });
        }
        photoPending = true;
        this.callback = callback;
        this.cameraRequestCode = cameraRequestCode;
        this.pickRequestCode = pickRequestCode;
        popup.showAtLocation(getAnchorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns null when neither fragment was given. getActivity itself returns null once the
     * fragment is detached.
     */
    Activity getActivityContext() {
        if (supportFragment != null) {
            return supportFragment.getActivity();
        } else if (fragment != null) {
            return fragment.getActivity();
        } else {
            return null;
        }
    }

    View getAnchorView() {
        if (supportFragment != null) {
            return supportFragment.getView();
        } else if (fragment != null) {
            return fragment.getView();
        } else {
            return null;
        }
    }

    /**
     * Does nothing when no fragment is set, in which case no result will arrive.
     */
    void startActivitySafely(Intent intent, int requestCode) {
        if (supportFragment != null) {
            supportFragment.startActivityForResult(intent, requestCode);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * From API 24 a file URI may not be passed to another app, so a content URI from FileUtils is
     * used and the camera app is granted write permission on it. Older versions pass the file URI
     * directly.
     */
    void takePhoto() {
        File file = FileUtils.getFileByPath(getHeadPhotoPath());
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(file));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        startActivitySafely(intent, cameraRequestCode);
    }

    void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent = Intent.createChooser(intent, "Choose Picture");
        startActivitySafely(intent, pickRequestCode);
    }

    /**
     * Copies the head photo to a new timestamped file and returns that file's path, or null when
     * the copy fails.
     */
    public static String getTempPhotoPath() {
        String headPath = getHeadPhotoPath();
        return copyToTempFile(headPath);
    }

    public static String getHeadPhotoPath() {
        return AppConstants.AppDirs.getRootDir() + "/wifihead.png";
    }

    public static String getTempPhotoPattern() {
        return AppConstants.AppDirs.getRootDir() + "/wifi_temp_%s.png";
    }

    public static String copyToTempFile(String file) {
        File src = new File(file);
        // The pattern's %s takes the current time in milliseconds, so a time of 12345 gives
        // wifi_temp_12345.png under the root directory.
        File dst = new File(String.format(getTempPhotoPattern(), System.currentTimeMillis()));
        if (FileUtils.copyFileOrDir(src, dst)) {
            return dst.getAbsolutePath();
        }
        return null;
    }
}
