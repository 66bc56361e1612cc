/*
 * Shows the sample photo page inside the POI editor's host. Both the toolbar back and the close
 * button pop the fragment back stack, which returns to the form only when the host added this page
 * to the back stack.
 */
package com.melrara.wifimaster.Native.Activity.View.POIPage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrara.wifimaster.R;

/**
 * The POI editor's sample page: what the shop-front photo should show. Back and "知道了" return to
 * the form.
 */
public class PoiSampleFragment extends Fragment implements OnClickListener {

    public static PoiSampleFragment newInstance() {
        return new PoiSampleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poi_sample, container, false);
        root.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        root.findViewById(R.id.poi_btn_sample_close).setOnClickListener(this);
        TextView title = (TextView) root.findViewById(R.id.txt_toolbar_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.poi_sample_title);
        return root;
    }

    @Override
    public void onClick(View view) {
        // Every view given this listener in onCreateView leads here, so no id check is needed.
        getFragmentManager().popBackStack();
    }
}
