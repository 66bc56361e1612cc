/*
 * Shows a bottom-anchored dialog with three dependent wheels for picking a province, a city and a
 * district. setRegionData loads each level from a RegionLoader in order, keying each level by the
 * second value of the pair chosen above it, and records the index of each preset selection. The
 * wheels are created in onCreate from those lists, or rebound at once if the dialog already
 * exists. Scrolling a wheel resets and reloads every level below it, so the three selections stay
 * consistent. The buttons report only which one was pressed through the Callback, and callers read
 * the result from the getters.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.bluefay.util.DeviceUtils;
import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;
import com.melrara.wifimaster.Native.Activity.View.Wheel.model.LabelProvider;
import com.melrara.wifimaster.Native.Activity.View.Wheel.listener.ScrollListener;
import com.melrara.wifimaster.Native.data.location.RegionLoader;
import com.melrara.wifimaster.R;

import java.util.ArrayList;
import java.util.List;

public class ProvinceCityPickerDialog extends AlertDialog {

    protected View cancelButton, confirmButton;
    protected WheelView provinceWheel, cityWheel, districtWheel;
    protected Callback callback;
    protected TextView titleView;

    private CharSequence title;
    /**
     * Each entry holds a display label in first and the key passed to the RegionLoader in second.
     */
    private List<Pair<String, String>> provinces;
    private List<Pair<String, String>> cities;
    private List<Pair<String, String>> districts;

    /**
     * Hold the current picks, updated while the wheels scroll and read through the getters after
     * the dialog closes.
     */
    private Pair<String, String> selectedProvince;
    private Pair<String, String> selectedCity;
    private Pair<String, String> selectedDistrict;

    private RegionLoader provider;
    /**
     * Wheel positions of the current picks, applied whenever a wheel is bound.
     */
    private int provinceIndex, cityIndex, districtIndex;

    public ProvinceCityPickerDialog(Context context) {
        super(context, R.style.dialog_theme_style);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_province_city_picker);

        // Dims the background to 60% and stretches the window across the full screen width at the
        // bottom.
        Window window = getWindow();
        window.setDimAmount(0.6f);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DeviceUtils.getScreenWidth(getContext());
        window.setAttributes(params);

        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);

        titleView = (TextView) findViewById(R.id.dialogTitle);
        // The title may have been set before this view existed; setTitle stores it so it can be
        // applied here.
        titleView.setText(title);

        // If setRegionData has not been called yet, the lists are null and createWheel leaves the
        // wheels without an adapter.
        provinceWheel = createWheel(R.id.wheelView1, provinces, provinceIndex);
        cityWheel = createWheel(R.id.wheelView2, cities, cityIndex);
        districtWheel = createWheel(R.id.wheelView3, districts, districtIndex);

        // Cancel passes 2 and confirm passes 1 as the first callback argument. The dialog is
        // dismissed on either click, even without a callback.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    int id = v.getId();
                    if (id == R.id.btnCancel) {
                        callback.run(2, null, null);
                    } else if (id == R.id.btnConfirm) {
                        callback.run(1, null, null);
                    }
                }
                dismiss();
            }
        };
        cancelButton.setOnClickListener(listener);
        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public Pair<String, String> getSelectedProvince() {
        return selectedProvince;
    }

    public Pair<String, String> getSelectedCity() {
        return selectedCity;
    }

    public Pair<String, String> getSelectedDistrict() {
        return selectedDistrict;
    }

    /**
     * The load order matters: cities need selectedProvince and districts need selectedCity, each
     * filled in by the step before. A null preset picks the first entry of its level. For example,
     * with a province given and a null city and district, the province's first city and that
     * city's first district are chosen, both at index 0.
     */
    public void setRegionData(RegionLoader provider,
                              Pair<String, String> province,
                              Pair<String, String> city,
                              Pair<String, String> district) {
        this.provider = provider;

        selectedProvince = province;
        selectedCity = city;
        selectedDistrict = district;

        loadProvinces();
        loadCities();
        loadDistricts();

        bindWheels();
    }

    /**
     * Requires a non-empty province list, since a missing selection falls back to entry 0.
     */
    private void loadProvinces() {
        provinces = provider.getProvinces();
        if (selectedProvince == null) {
            selectedProvince = provinces.get(0);
            provinceIndex = 0;
        } else {
            for (int i = 0, size = provinces.size(); i < size; i++) {
                if (selectedProvince.equals(provinces.get(i))) {
                    provinceIndex = i;
                    break;
                }
            }
        }
    }

    private void loadCities() {
        cities = provider.getCities(selectedProvince.second);
        // A province with no cities is listed as its own single city, so the city wheel and the
        // district lookup always have an entry.
        if (cities == null || cities.isEmpty()) {
            if (cities == null) {
                cities = new ArrayList<>();
            }
            cities.add(selectedProvince);
        }

        if (selectedCity == null) {
            selectedCity = cities.get(0);
            cityIndex = 0;
        } else {
            for (int i = 0, size = cities.size(); i < size; i++) {
                if (selectedCity.equals(cities.get(i))) {
                    cityIndex = i;
                    break;
                }
            }
        }
    }

    private void loadDistricts() {
        districts = provider.getDistricts(selectedCity.second);
        // The same fallback applies one level down: a city with no districts becomes its only
        // district.
        if (districts == null || districts.isEmpty()) {
            if (districts == null) {
                districts = new ArrayList<>();
            }
            districts.add(selectedCity);
        }
        if (selectedDistrict == null) {
            selectedDistrict = districts.get(0);
            districtIndex = 0;
        } else {
            for (int i = 0, size = districts.size(); i < size; i++) {
                if (selectedDistrict.equals(districts.get(i))) {
                    districtIndex = i;
                    break;
                }
            }
        }
    }

    private void bindWheels() {
        // Before onCreate no wheels exist; onCreate binds them from the loaded lists instead.
        if (provinceWheel == null) {
            return;
        }

        bindWheel(provinceWheel, provinces, provinceIndex);
        bindWheel(cityWheel, cities, cityIndex);
        bindWheel(districtWheel, districts, districtIndex);
    }

    private WheelView createWheel(int id, List<Pair<String, String>> items, int index) {
        WheelView wheelView = (WheelView) findViewById(id);
        wheelView.setCyclic(false);
        // The scroll listener is attached here so that later scrolling of any wheel feeds the
        // cascade in WheelScrollListener.
        wheelView.setScrollListener(new WheelScrollListener(wheelView));
        wheelView.setCurrentItem(index);
        bindWheel(wheelView, items, index);
        return wheelView;
    }

    private void bindWheel(WheelView wheelView, List<Pair<String, String>> items, int index) {
        // A null or empty list leaves the wheel's previous adapter in place.
        if (items != null && items.size() > 0) {
            // A fresh adapter is created on each bind, so the wheel shows the new level's entries
            // after a parent selection changes.
            WheelAdapter adapter = new WheelAdapter(items);
            wheelView.setAdapter(adapter);
            wheelView.setCurrentItem(index);
        }
    }

    private static class WheelItem implements LabelProvider {
        private Pair<String, String> pair;
        public WheelItem(Pair<String, String> pair) {
            this.pair = pair;
        }
        @Override
        public String getLabel() {
            // The wheel shows the pair's first value; a null pair gives an empty label.
            return pair != null ? pair.first : "";
        }
    }

    private static class WheelAdapter implements com.melrara.wifimaster.Native.Activity.View.Wheel.adapter.WheelAdapter {
        private List<WheelItem> items;

        public WheelAdapter(List<Pair<String, String>> items) {
            setItems(items);
        }

        /**
         * Each pair is wrapped, and null entries are kept as wrappers that show an empty label.
         */
        public void setItems(List<Pair<String, String>> items) {
            if (items == null) {
                this.items = null;
            } else {
                this.items = new ArrayList<>();
                for (Pair<String, String> item : items) {
                    this.items.add(new WheelItem(item));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return getItemAt(index);
        }

        public WheelItem getItemAt(int index) {
            // An out-of-range index throws from List.get.
            return items != null ? items.get(index) : null;
        }
    }

    /**
     * Each wheel has its own listener, and the wheel it belongs to decides which level changed.
     */
    private class WheelScrollListener implements ScrollListener {

        private WheelView wheelView;

        public WheelScrollListener(WheelView wheelView) {
            this.wheelView = wheelView;
        }

        @Override
        public void onScrolled(int index) {
            WheelItem item = (WheelItem) wheelView.getAdapter().getItem(index);
            // Changing the province clears the lower picks, so the reloads choose the first city
            // and its first district and reset their indexes to 0. Both lower wheels are then
            // rebound.
            if (wheelView == provinceWheel) {
                selectedProvince = item.pair;
                provinceIndex = index;

                selectedCity = null;
                selectedDistrict = null;

                loadCities();
                loadDistricts();

                bindWheel(cityWheel, cities, cityIndex);
                bindWheel(districtWheel, districts, districtIndex);
            } else if (wheelView == cityWheel) {
                // A city change reloads only the districts; the province pick stays as it is.
                selectedCity = item.pair;
                cityIndex = index;

                selectedDistrict = null;

                loadDistricts();

                bindWheel(districtWheel, districts, districtIndex);
            } else if (wheelView == districtWheel) {
                selectedDistrict = item.pair;
                districtIndex = index;
            }
        }
    }
}
