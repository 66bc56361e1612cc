/*
 * Lists three permission entries loaded from the settings_permission XML, each showing the same
 * on/off description. A click on any of them opens a confirmation dialog whose message depends on
 * which entry was clicked. Confirming starts a CacheCleaner; cancelling does nothing.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.DialogInterface;
import android.os.Bundle;

import bluefay.app.AlertDialog;
import bluefay.preference.Preference;
import bluefay.preference.PreferenceFragment;
import bluefay.preference.ValuePreference;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.CacheCleaner;
import com.melrara.wifimaster.util.ToastUtils;

/**
 *
 * Uses：权限管理
 *
 */

public class PermissionsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private ValuePreference locationPref;    //位置信息权限设置
    private ValuePreference cameraPref;    // 相机权限设置
    private ValuePreference storagePref;    //存储权限设置


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_permission);

        // The XML must define these three keys as ValuePreference entries; otherwise the cast
        // fails or the setValue calls below hit null.
        locationPref = (ValuePreference) findPreference("settings_pref_perm_location");
        cameraPref = (ValuePreference) findPreference("settings_pref_perm_camera");
        storagePref = (ValuePreference) findPreference("settings_pref_perm_storage");

        String desc = getString(R.string.settings_pref_perm_center_on_off);
        locationPref.setValue(desc);
        cameraPref.setValue(desc);
        storagePref.setValue(desc);

        locationPref.setOnPreferenceClickListener(this);
        cameraPref.setOnPreferenceClickListener(this);
        storagePref.setOnPreferenceClickListener(this);
    }

    /**
     * Entries are matched by identity against the three fields; msgId stays 0 for any other
     * preference, but onPreferenceClick only passes one of the three.
     */
    private void showConfirmDialog(Preference pref) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("sperm_dia_");
        int msgId = 0;
        if (pref == locationPref) {
            msgId = R.string.settings_pref_dialog_location_msg;
            buffer.append("loc");
        } else if (pref == cameraPref) {
            msgId = R.string.settings_pref_dialog_camera_msg;
            buffer.append("cam");
        } else if (pref == storagePref) {
            msgId = R.string.settings_pref_dialog_storage_msg;
            buffer.append("sto");
        }
        buffer.toString();

        // The dialog is not cancelable, so it closes only through one of its two buttons.
        AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).setTitle("提示")
                .setMessage(msgId).setCancelable(false)
                .setNegativeButton(R.string.framework_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(R.string.framework_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cleaner is built on the host activity and started only from the
                        // positive button.
                        new CacheCleaner(getActivity())
                                .start();
                    }
                }).create();
        ToastUtils.showDialogIfActive(confirmDialog);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (pref == locationPref || pref == cameraPref || pref == storagePref) {
            showConfirmDialog(pref);
        }
        // Returning false leaves the click marked as not handled by this listener, for every
        // entry.
        return false;
    }
}
