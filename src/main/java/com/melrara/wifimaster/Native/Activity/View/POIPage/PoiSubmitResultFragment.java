/*
 * Shows the confirmation page after a record is sent for review. newInstance stores the ApRecord
 * under the "data" argument key, onCreate reads it back, and onCreateView fills the toolbar title
 * and the network name and BSSID fields from it. The toolbar back control and the OK button both
 * call close, which finishes the host activity, so leaving this page always ends the whole screen.
 */
package com.melrara.wifimaster.Native.Activity.View.POIPage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.R;

public class PoiSubmitResultFragment extends Fragment implements OnClickListener {
    private ApRecord submitInfo;

    /**
     * The record goes into the arguments Bundle as a Serializable, so it is still there when the
     * fragment is recreated. onCreate must read it with the same "data" key.
     */
    public static PoiSubmitResultFragment newInstance(ApRecord submitInfo) {
        PoiSubmitResultFragment fragment = new PoiSubmitResultFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("data", submitInfo);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        submitInfo = (ApRecord) arg.getSerializable("data");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poi_submit_result, null);
        View back = root.findViewById(R.id.layout_toolbar_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        setTitleText((TextView) root.findViewById(R.id.txt_toolbar_title), "等待审核");

        TextView ssidText = (TextView) root.findViewById(R.id.pageshare_result_wifi_name);
        ssidText.setText(submitInfo.ssid);
        TextView macText = (TextView) root.findViewById(R.id.pageshare_result_wifi_mac);
        macText.setText(submitInfo.bssid);

        root.findViewById(R.id.poi_btn_ok).setOnClickListener(this);
        return root;
    }

    /**
     * Sets the title view to visible before setting its text, so the title shows no matter what
     * visibility the layout gives it.
     */
    private void setTitleText(TextView txt, String text) {
        txt.setVisibility(View.VISIBLE);
        txt.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.poi_btn_ok) {
            close();
        }
    }

    /**
     * Finishes the activity instead of popping the fragment, so there is no earlier page to return
     * to.
     */
    private void close() {
        getActivity().finish();
    }


}
