/*
 * First step of entering a shop address. It locates the device, reverse-geocodes that location
 * into a province, city and district, matches each against the region lists, and shows the result,
 * which the user may replace through the picker dialog. Tapping the shop-name row copies the
 * chosen names and keys into one TMapPoint and hands it to the activity's second step. The
 * location is passed along only while the chosen region still equals the one derived from it,
 * which the last* fields record. searcher and areaProvider are never assigned here, so
 * setDependencies must supply them before the location answer arrives.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Native.Activity.InputAddressActivity;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationCallback;
import com.melrara.wifimaster.Native.data.location.LocationHelper;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.util.List;

public class InputAddressStep1Fragment extends InputAddressFragment implements View.OnClickListener {

    private View rootView;
    private TextView areaTextView;
    private ProvinceCityPickerDialog cityPickerDialog;
    /**
     * The point handed to step 2, refilled on every tap. Its fields are shifted one level: city
     * carries the province, district the city and street the district, with uid, tag and remark
     * holding the matching keys.
     */
    private TMapPoint mapPoint = new TMapPoint();
    private LocationInfo currentLocation;
    /**
     * Current choice, from the location or the picker. In each Pair, first is the shown name and
     * second is the key used to load the next level down.
     */
    private Pair<String, String> selectedProvince;
    private Pair<String, String> selectedCity;
    private Pair<String, String> selectedDistrict;
    /**
     * provinces is loaded once and cached. cities and districts are replaced on each resolve.
     */
    List<Pair<String, String>> provinces;
    List<Pair<String, String>> cities;
    List<Pair<String, String>> districts;
    // Region resolved from the current location, used to decide whether that location still applies
    private Pair<String, String> lastProvince;
    private Pair<String, String> lastCity;
    private Pair<String, String> lastDistrict;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept, so when the view is recreated the same view is
        // returned and locating does not run again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_input_address_step1, null);
            bindViews(rootView);
            startLocating();
        }
        return rootView;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.select_city).setOnClickListener(this);
        view.findViewById(R.id.input_shop_name).setOnClickListener(this);
        view.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txt_toolbar_title)).setText("商铺地址");
        areaTextView = (TextView) view.findViewById(R.id.areaText);
    }

    private void startLocating() {
        // Every branch of setCurrentLocation hides this dialog, including a null location, an
        // unchanged location and the reverse-geocode answer.
        showLoading("正在获取城市…");
        LocationHelper.getInstance(getActivity()).requestLocation(new LocationCallback() {
            @Override
            public void finishLocation(int code, LocationInfo location) {
                setCurrentLocation(location);
            }
        });
    }

    public void setCurrentLocation(LocationInfo currentLocation) {
        // Compares references. On the first call with a null location both sides are null, so only
        // the dialog is hidden and nothing is looked up.
        if (this.currentLocation != currentLocation) {
            this.currentLocation = currentLocation;
            // Set before geocoding, so the point keeps this location even if the reverse geocode
            // fails.
            mapPoint.location = this.currentLocation;
            if (this.currentLocation != null) {
                searcher.reverseGeocode(currentLocation, new Callback() {
                    @Override
                    public void run(int result, String explain, Object response) {
                        hideLoading();
                        // Only result 1 with a TMapPoint updates the region. On any other answer
                        // the earlier selection and text stay as they were.
                        if (result == 1 && response instanceof TMapPoint) {
                            TMapPoint mapPoint = (TMapPoint) response;
                            // Follows the shifted field convention: the answer's city, district
                            // and street are read as province, city and district.
                            applyAddress(mapPoint.city, mapPoint.district, mapPoint.street);
                        }
                    }
                });
            } else {
                hideLoading();
            }
        } else {
            hideLoading();
        }
    }

    private void applyAddress(String province, String city, String district) {
        resolveAddress(province, city, district);
        refreshAreaText();
    }

    private void refreshAreaText() {
        // If any level is missing, the text is cleared.
        if (selectedProvince == null || selectedCity == null || selectedDistrict == null) {
            areaTextView.setText(null);
        } else {
            // Pair.equals compares both name and key, so equal pairs mean a level repeats the one
            // above it. For province ("A","1"), city ("A","1") and district ("B","2"), the text is
            // "A-B".
            if (selectedProvince.equals(selectedCity)) {
                if (selectedCity.equals(selectedDistrict)) {
                    areaTextView.setText(selectedProvince.first);
                } else {
                    areaTextView.setText(selectedProvince.first + "-" + selectedDistrict.first);
                }
            } else {
                if (selectedCity.equals(selectedDistrict)) {
                    areaTextView.setText(selectedProvince.first + "-" + selectedCity.first);
                } else {
                    areaTextView.setText(selectedProvince.first + "-" + selectedCity.first + "-" + selectedDistrict.first);
                }
            }
        }
    }

    private void resolveAddress(String province, String city, String district) {
        if (provinces == null) {
            provinces = areaProvider.getProvinces();
        }
        // Matches cascade downward. A miss at one level clears that level and every level below
        // it, in both the selected and last fields. For example, a matched province with an
        // unmatched city keeps the province and clears the city and district, which empties the
        // area text.
        Pair<String, String> matched = areaProvider.findEntry(provinces, province);
        if (matched != null) {
            selectedProvince = matched;
            lastProvince = selectedProvince;
            // Child lists are loaded with the parent's key (second), not its name.
            cities = areaProvider.getCities(lastProvince.second);
            matched = areaProvider.findEntry(cities, city);
            if (matched != null) {
                selectedCity = matched;
                lastCity = matched;
                districts = areaProvider.getDistricts(lastCity.second);
                matched = areaProvider.findEntry(districts, district);
                if (matched != null) {
                    selectedDistrict = matched;
                    lastDistrict = selectedDistrict;
                } else {
                    selectedDistrict = null;
                    lastDistrict = null;
                }
            } else {
                selectedCity = null;
                lastCity = null;
                selectedDistrict = null;
                lastDistrict = null;
            }
        } else {
            selectedProvince = null;
            lastProvince = null;
            selectedCity = null;
            lastCity = null;
            selectedDistrict = null;
            lastDistrict = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_city) {
            // The dialog and its callback are built once. The callback copies the picker's three
            // choices but leaves the last* fields alone, so a different pick later stops the
            // location from being forwarded.
            if (cityPickerDialog == null) {
                cityPickerDialog = new ProvinceCityPickerDialog(getActivity());
                cityPickerDialog.setCallback(new Callback() {
                    @Override
                    public void run(int result, String explain, Object response) {
                        if (result == 1) {
                            selectedProvince = cityPickerDialog.getSelectedProvince();
                            selectedCity = cityPickerDialog.getSelectedCity();
                            selectedDistrict = cityPickerDialog.getSelectedDistrict();
                            refreshAreaText();
                        }
                    }
                });
            }
            // Seeded with the current selection each time it opens.
            cityPickerDialog.setRegionData(areaProvider, selectedProvince, selectedCity, selectedDistrict);
            cityPickerDialog.show();
        } else if (id == R.id.input_shop_name) {
            // All three levels are required before moving on.
            if (selectedProvince == null || selectedCity == null || selectedDistrict == null) {
                ToastUtils.showToast("请选择所在城市");
                return;
            }
            mapPoint.city = selectedProvince.first;
            mapPoint.uid = selectedProvince.second;
            mapPoint.district = selectedCity.first;
            mapPoint.tag = selectedCity.second;
            mapPoint.street = selectedDistrict.first;
            mapPoint.remark = selectedDistrict.second;
            // Example: the location resolved to P/C/D and the user then picks another district.
            // The check fails, so location is null, and step 2 geocodes the region text instead of
            // using the device position.
            if (selectedProvince.equals(lastProvince)
                    && selectedCity.equals(lastCity)
                    && selectedDistrict.equals(lastDistrict)) {
                mapPoint.location = currentLocation;
            } else {
                mapPoint.location = null;
            }
            FragmentActivity activity = getActivity();
            // The point is handed on only when hosted by InputAddressActivity. Otherwise the tap
            // does nothing.
            if (activity instanceof InputAddressActivity) {
                ((InputAddressActivity) activity).showStep2Default(mapPoint);
            }
        } else if (id == R.id.layout_toolbar_back) {
            Activity activity = getActivity();
            // Finishes only if the activity is still alive.
            if (AppUtils.isActivityAlive(activity)) {
                activity.finish();
            }
        }
    }

}
