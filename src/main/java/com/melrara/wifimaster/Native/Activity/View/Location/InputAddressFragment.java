/*
 * Base class for the address-entry steps. It holds the map search client and region loader that
 * subclasses read; these come from setDependencies or are assigned by a subclass itself. It also
 * manages one reusable waiting dialog: showLoading creates it on first use or reuses it with a new
 * message, and hideLoading dismisses it and drops it, so the next show builds a fresh one.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.support.v4.app.Fragment;

import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.data.location.RegionLoader;
import com.melrara.wifimaster.amap.parser.MapApiClient;

public abstract class InputAddressFragment extends Fragment {

    protected MapApiClient searcher;
    protected RegionLoader areaProvider;

    private WaitingDialog loadingDialog;

    public void setDependencies(MapApiClient searcher, RegionLoader areaProvider) {
        this.searcher = searcher;
        this.areaProvider = areaProvider;
    }

    protected void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(getActivity(), message);
        } else {
            loadingDialog.setMessage(message);
        }
        // Applied on every show, so a reused dialog also stays open when the user touches outside
        // it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
