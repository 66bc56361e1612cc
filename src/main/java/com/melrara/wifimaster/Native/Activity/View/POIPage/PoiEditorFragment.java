/*
 * Collects a shop name and a shop-front photo for one hotspot record and submits them in two
 * server steps. The record arrives through the fragment arguments, and the photo path is set by
 * the picker's activity results. submit checks both fields, then runs the upload and the auth
 * request on a background thread. The result returns on the UI thread, where the host activity,
 * which must be a POIEditorActivity, shows the next page, or a toast shows the failure.
 */
package com.melrara.wifimaster.Native.Activity.View.POIPage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Activity.POIEditorActivity;
import com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication.PhotoPicker;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.StatusInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.FileUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The form of the POI editor: the shop name and a shop-front photo for the hotspot of an audit record
 * that waits for more information. Submitting uploads the photo and sends both with the record's id
 * (its mac); then the host shows the submit result. "查看示例" opens the sample page.
 */
public class PoiEditorFragment extends Fragment implements OnClickListener {
    /**
     * The record being edited, read back from the arguments in onCreate.
     */
    private ApRecord poiData;
    private EditText nameEdit;
    private ImageView photoView;
    private View submitButton;
    /**
     * Local path of the chosen photo's temp copy; it is null until a photo is picked, and submit
     * refuses to go on while it is null.
     */
    private String photoPath;
    private PhotoPicker photoPicker;

    /**
     * Keeping the record in the arguments rather than only in a field lets it survive the fragment
     * being recreated; putSerializable needs ApRecord to be Serializable.
     */
    public static PoiEditorFragment newInstance(ApRecord poiData) {
        PoiEditorFragment fragment = new PoiEditorFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("data", poiData);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        poiData = (ApRecord) getArguments().getSerializable("data");
        // The picker is given this fragment; its camera and gallery results come to
        // onActivityResult below with request codes 0 and 1.
        photoPicker = new PhotoPicker(this, new PermissionHelper(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poi_editor, container, false);
        root.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(R.id.txt_toolbar_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.poi_title);
        ((TextView) root.findViewById(R.id.poi_txt_ssid)).setText(poiData.ssid);
        nameEdit = (EditText) root.findViewById(R.id.poi_edit_name);
        photoView = (ImageView) root.findViewById(R.id.poi_img_photo);
        photoView.setOnClickListener(this);
        root.findViewById(R.id.poi_txt_sample).setOnClickListener(this);
        submitButton = root.findViewById(R.id.poi_btn_submit);
        submitButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_toolbar_back) {
            getActivity().finish();
        } else if (view.getId() == R.id.poi_img_photo) {
            photoPicker.showPicker();
        } else if (view.getId() == R.id.poi_txt_sample) {
            ((POIEditorActivity) getActivity()).showSample();
        } else if (view.getId() == R.id.poi_btn_submit) {
            submit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery keeps whatever photo was chosen before.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == 0) { // take photo
            path = PhotoPicker.copyToTempFile(PhotoPicker.getHeadPhotoPath());
        } else if (requestCode == 1 && data != null) { // pick photo
            path = PhotoPicker.copyToTempFile(FileUtils.getFilePath(getActivity(), data.getData()));
        }
        // A failed copy leaves path null, so the previous photo and path stay as they were.
        if (path != null) {
            photoPath = path;
            // ImageLoader takes a URI, so the local path gets the file scheme.
            ImageLoader.getInstance().displayImage("file://" + path, photoView);
        }
    }

    private void submit() {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty.
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(getActivity(), "请输入店铺名称");
            return;
        }
        if (photoPath == null) {
            ToastUtils.showToast(getActivity(), "请添加门头照片");
            return;
        }
        // The button stays disabled until the result comes back, so a second tap cannot send the
        // request twice.
        submitButton.setEnabled(false);
        // Kept in a local because getActivity can return null once the fragment is detached while
        // the background work runs.
        final Activity activity = getActivity();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                DataInterface data = DataInterface.getInstance(activity.getApplicationContext());
                final StatusInfo upload = data.uploadImage(photoPath);
                // The auth request runs only when the upload succeeded, and upload.message is then
                // passed to it as the photo argument.
                final boolean sent = upload.success && data.sendWifiAuthRequest(poiData.apId, name, upload.message);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment's views may be gone once the activity is finishing or the
                        // fragment is removed, so the result is dropped then.
                        if (activity.isFinishing() || !isAdded()) {
                            return;
                        }
                        submitButton.setEnabled(true);
                        if (sent) {
                            ((POIEditorActivity) activity).showSubmitResult();
                        } else {
                            // A failed upload shows the upload's own message; a failed auth
                            // request after a good upload shows the generic retry text.
                            ToastUtils.showToast(activity, upload.success ? "提交失败，请稍后再试" : upload.message);
                        }
                    }
                });
            }
        });
    }
}
