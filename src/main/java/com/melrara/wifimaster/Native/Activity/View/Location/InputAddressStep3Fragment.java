/*
 * Third step: collects the name and street address of a new shop. It receives the point and name
 * through its arguments, reverse-geocodes the point's location to preselect the region, and lets
 * the user change that region in the picker. On confirm it geocodes the region text plus the
 * address. On success it uses the answer's location; otherwise it requests the device location.
 * onLocationResolved then returns the point to the activity, or shows a toast when no location was
 * found. Unlike the other steps, it builds its own RegionLoader and MapApiClient when the view is
 * first inflated.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bluefay.core.Callback;
import com.melrara.wifimaster.Native.Activity.InputAddressActivity;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationCallback;
import com.melrara.wifimaster.Native.data.location.LocationHelper;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.Native.data.location.RegionLoader;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.amap.parser.MapApiClient;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.util.List;

public class InputAddressStep3Fragment extends InputAddressFragment implements View.OnClickListener {

    private View rootView;
    private EditText shopNameInput;
    private EditText addressInput;
    private TextView areaTextView;
    private TextView confirmButton;
    private ProvinceCityPickerDialog cityPickerDialog;
    private WaitingDialog progressDialog;
    /**
     * The point from the arguments. Confirm fills in its name, address and location, and the point
     * is then returned to the activity.
     */
    private TMapPoint shopPoint;
    /**
     * Current region choice, from reverse geocoding or the picker. Unlike step 1, nothing records
     * which region came from the location.
     */
    private Pair<String, String> selectedProvince;
    private Pair<String, String> selectedCity;
    private Pair<String, String> selectedDistrict;
    private List<Pair<String, String>> provinces;
    private List<Pair<String, String>> cities;
    private List<Pair<String, String>> districts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_input_address_step3, null);
            // Services are built once, together with the root view, and before setShopPoint uses
            // searcher.
            initServices();
            bindViews(rootView);
        }
        // Runs on every view creation. Clearing fires the watcher, which disables confirm until an
        // address is typed.
        clearAddressInput();
        Bundle arguments = getArguments();
        if (arguments != null) {
            setShopPoint((TMapPoint) arguments.getParcelable("map_point"));
            // Overwrites the name field each time the view is created, including with null when
            // the argument is absent.
            String shopName = arguments.getString("SHOP_NAME");
            shopNameInput.setText(shopName);
        }
        return rootView;
    }

    private void initServices() {
        areaProvider = new RegionLoader(getActivity());
        searcher = new MapApiClient();
    }

    private void bindViews(View view) {
        confirmButton = ((TextView) view.findViewById(R.id.confirm_create));
        confirmButton.setOnClickListener(this);
        shopNameInput = (EditText) view.findViewById(R.id.input_shop_name);
        addressInput = (EditText) view.findViewById(R.id.input_address);
        view.findViewById(R.id.select_city).setOnClickListener(this);
        view.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txt_toolbar_title)).setText("创建门店");

        areaTextView = (TextView) view.findViewById(R.id.areaText);

        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks untrimmed length, so an address of only spaces enables confirm.
                if (editable.length() > 0) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }
        });
    }

    private void clearAddressInput() {
        addressInput.setText(null);
    }

    private void setShopPoint(TMapPoint shopPoint) {
        // The same instance is ignored, so recreating the view with the same arguments does not
        // geocode again.
        if (this.shopPoint == shopPoint) {
            return;
        }
        this.shopPoint = shopPoint;
        if (this.shopPoint != null) {
            searcher.reverseGeocode(this.shopPoint.location, new Callback() {
                @Override
                public void run(int result, String explain, Object response) {
                    // Only result 1 with a TMapPoint updates the region, read in the shifted order
                    // city, district and street as province, city and district. Any other answer
                    // leaves the selection and text unchanged.
                    if (result == 1 && response instanceof TMapPoint) {
                        TMapPoint mapPoint = (TMapPoint) response;
                        applyAddress(mapPoint.city, mapPoint.district, mapPoint.street);
                    }
                }
            });
        }
    }

    private void applyAddress(String province, String city, String district) {
        resolveAddress(province, city, district);
        refreshAreaText();
    }

    private void refreshAreaText() {
        // Unlike step 1, an incomplete selection leaves the earlier text in place rather than
        // clearing it.
        if (selectedProvince == null || selectedCity == null || selectedDistrict == null) {
            return;
        }
        // Levels are joined with no separator because this text becomes the geocode prefix on
        // confirm. For province "A", city "B" and district "C" it reads "ABC"; if the city equals
        // the province, it reads "AC".
        if (selectedProvince.equals(selectedCity)) {
            if (selectedCity.equals(selectedDistrict)) {
                areaTextView.setText(selectedProvince.first);
            } else {
                areaTextView.setText(selectedProvince.first + selectedDistrict.first);
            }
        } else {
            if (selectedCity.equals(selectedDistrict)) {
                areaTextView.setText(selectedProvince.first + selectedCity.first);
            } else {
                areaTextView.setText(selectedProvince.first + selectedCity.first + selectedDistrict.first);
            }
        }
    }

    private void resolveAddress(String province, String city, String district) {
        if (provinces == null) {
            provinces = areaProvider.getProvinces();
        }
        // Same downward cascade as step 1: a miss at any level clears that level and all levels
        // below it.
        Pair<String, String> matched = areaProvider.findEntry(provinces, province);
        if (matched != null) {
            selectedProvince = matched;
            cities = areaProvider.getCities(selectedProvince.second);
            matched = areaProvider.findEntry(cities, city);
            if (matched != null) {
                selectedCity = matched;
                districts = areaProvider.getDistricts(selectedCity.second);
                matched = areaProvider.findEntry(districts, district);
                if (matched != null) {
                    selectedDistrict = matched;
                } else {
                    selectedDistrict = null;
                }
            } else {
                selectedCity = null;
                selectedDistrict = null;
            }
        } else {
            selectedProvince = null;
            selectedCity = null;
            selectedDistrict = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select_city) {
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
            // Seeded with the current selection each time the picker opens. The callback, built
            // once, copies the three choices and refreshes the text.
            cityPickerDialog.setRegionData(areaProvider, selectedProvince, selectedCity, selectedDistrict);
            cityPickerDialog.show();
        } else if (id == R.id.layout_toolbar_back) {
            goBack();
        } else if (id == R.id.confirm_create) {
            // The dialog stays up until onLocationResolved dismisses it.
            showProgressDialog(v.getContext(), "正在查询位置");
            final String address = addressInput.getText().toString().trim();
            // The geocode query is the displayed region text followed by the untrimmed address,
            // while the stored address is trimmed.
            String fullAddr = areaTextView.getText().toString() + addressInput.getText().toString();
            searcher.geocode(fullAddr, new Callback() {
                @Override
                public void run(int result, String explain, Object response) {
                    // The trimmed street address is stored in the province field, and the name is
                    // trimmed. Both are set before either location path runs.
                    shopPoint.province = address;
                    shopPoint.name = shopNameInput.getText().toString().trim();
                    if (result == 1) {
                        // On success the answer is cast to TMapPoint without a check, and its
                        // location may be null, which leads to the toast.
                        TMapPoint mapPoint = (TMapPoint) response;
                        shopPoint.location = mapPoint.location;
                        onLocationResolved();
                    } else {
                        // Geocoding failed: fall back to the device's current location
                        LocationHelper.getInstance(getActivity()).requestLocation(new LocationCallback() {
                            @Override
                            public void finishLocation(int code, LocationInfo location) {
                                // The device location may be null, which also ends in the toast.
                                shopPoint.location = location;
                                onLocationResolved();
                            }
                        });
                    }
                }
            });
        }
    }

    private void onLocationResolved() {
        // The dialog is dismissed but kept, and showProgressDialog reuses it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Without a location the fragment stays on this step, so the user can confirm again.
        if (shopPoint.location == null) {
            ToastUtils.showToast("未检测到地址信息，请重试");
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof InputAddressActivity) {
                ((InputAddressActivity) activity).finishWithPoint(shopPoint);
            }
        }
    }

    private void goBack() {
        FragmentActivity activity = getActivity();
        // Does nothing unless the activity is alive and is an InputAddressActivity.
        if (AppUtils.isActivityAlive(activity) && activity instanceof InputAddressActivity) {
            ((InputAddressActivity) activity).goBack();
        }
    }

    private void showProgressDialog(Context context, String message) {
        if (progressDialog == null) {
            // The first call fixes the context. Later calls only change the message.
            progressDialog = new WaitingDialog(context, message);
        } else {
            progressDialog.setMessage(message);
        }
        // The listener is set again on each show. A back-key press dismisses the dialog and goes
        // back one step. Returning false leaves the event unconsumed.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    goBack();
                }
                return false;
            }
        });
        progressDialog.show();
    }

}
