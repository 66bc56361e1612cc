/*
 * Lets the user place a hotspot marker on a Tencent map, pick its province, city and district in
 * three linked spinners, type a street address, and return the result as an edited copy of the
 * incoming TWifiInfo. onCreate wires the views and map listeners, copies a local map page into the
 * app directory, then calls restoreSavedLocation. That method takes one of three starting paths:
 * device location, saved address without a usable point, or saved coordinates. Each path ends by
 * calling setupSpinners. Long-click, marker drag and camera moves all overwrite the shared
 * selectedLatLng, which isDataChanged and saveResult read together with the spinner selections and
 * the address text.
 */
package com.melrara.wifimaster.Native.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bluefay.reflect.ReflectUtils;
import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Native.Activity.View.common.WaitingDialog;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.data.location.LocationCallback;
import com.melrara.wifimaster.Native.data.location.LocationHelper;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.Native.data.location.RegionLookup;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.ToastUtils;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lets the user pick a hotspot position on a Tencent map, with province, city and district
 * spinners and a free-text address. Saving returns an edited copy of the incoming TWifiInfo with
 * RESULT_OK. Leaving without saving returns RESULT_CANCELED.
 */
public class TencentMapActivity extends MapActivity {

    /**
     * WebView built in initWebView and not added to the layout here; loadMapPageTask loads the
     * copied map page into it.
     */
    private WebView mapWebView;
    private TencentMap map;

    private EditText addressInput;
    /**
     * Single marker, created by whichever runs first of the restore path, a long-click or a camera
     * change; later events only move it.
     */
    private Marker locationMarker;

    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner areaSpinner;

    /**
     * The chosen point. It is null until the restore path or a map listener sets it, and
     * isDataChanged and saveResult dereference it.
     */
    private LatLng selectedLatLng;
    /**
     * Replaced by a new instance in setupSpinners; the location callback uses the one made in
     * onCreate before that.
     */
    private RegionLookup regionHelper;
    private RegionAdapter provinceAdapter;
    private RegionAdapter cityAdapter;
    private RegionAdapter areaAdapter;

    /**
     * Each Pair is (display name, region code). Spinners show first, and the codes in second are
     * what gets compared with and saved into wifiInfo.
     */
    private ArrayList<Pair<String, String>> provinces = new ArrayList<>();
    private ArrayList<Pair<String, String>> cities = new ArrayList<>();
    private ArrayList<Pair<String, String>> areas = new ArrayList<>();

    private BitmapDescriptor markerIcon;
    /**
     * Comma-joined "province,city,district,address" string built by relocateByAddress.
     */
    private String queryAddress;

    /**
     * Created on the main thread with the activity; onDestroy clears it, so the delayed marker
     * placement and page load never run after destroy.
     */
    private Handler handler = new Handler();
    // 首次选择事件（设置适配器时触发）被忽略
    private Boolean provinceSpinnerReady = false;
    /**
     * Both flags are set once and never cleared, so only the first selection event of each spinner
     * is skipped.
     */
    private Boolean citySpinnerReady = false;
    /**
     * Read from the launch intent. The device-location path writes region codes into it, so later
     * comparisons use those codes.
     */
    private TWifiInfo wifiInfo;

    private WaitingDialog loadingDialog;

    @Override
    public void onDestroy() {
        // 移除所有异步任务
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 统计
        AnalyticsAgent.getInstance().onEvent("mapViewOpen");
    }

    /**
     * Object exposed to the page's JavaScript by initWebView; it declares no methods.
     */
    private class WifiMasterJsBridge {

    }

    @Override
    public void onBackPressed() {
        // With no edits this cancels at once; otherwise the user chooses to save or discard.
        if (isDataChanged()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前数据已经修改，还未保存");

            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // If the form is incomplete, saveResult only shows a toast and the activity
                    // stays open.
                    saveResult();
                }
            });

            builder.setNegativeButton("不保存", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Every view lookup below depends on this layout having been set first.
        setContentView(R.layout.activity_map);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleTextView = (TextView)findViewById(R.id.txt_toolbar_title);
        titleTextView.setText("热点位置");

        /* 界面数据初始化 */
        Intent intent = getIntent();
        // Every later step dereferences wifiInfo, so the launching intent must carry this extra.
        wifiInfo = (TWifiInfo)intent.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        loadingDialog = new WaitingDialog(this, "正在载入");

        provinceSpinner = (Spinner)findViewById(R.id.spinner_province);
        citySpinner = (Spinner)findViewById(R.id.spinner_city);
        areaSpinner = (Spinner)findViewById(R.id.spinner_area);
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.location);

        /* 腾讯地图控制 */
        MapView mapView = (MapView)findViewById(R.id.mapview);
        map = mapView.getMap();
        map.setOnMapLongClickListener(mapLongClickListener);
        map.setOnMarkerDraggedListener(markerDragListener);
        // Zoom 20 is applied before any marker is placed, so the first centering happens at that
        // level.
        map.setZoom(20);
        map.setOnMapCameraChangeListener(cameraChangeListener);

        /* 其它按键 */
        addressInput = (EditText)findViewById(R.id.edit_map_address);
        addressInput.addTextChangedListener(addressWatcher);

        TextView relocateTextView = (TextView)findViewById(R.id.txt_map_relocate);
        relocateTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                relocateByAddress();
            }
        });

        Button saveButton = (Button)findViewById(R.id.btn_map_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveResult();
            }
        });

        // This instance serves the location callback in restoreSavedLocation, which can run before
        // setupSpinners makes a new one.
        regionHelper = new RegionLookup(this);

        // The page is copied here, before restoreSavedLocation may call relocateByAddress and post
        // its load.
        initWebView();

        // Runs last because it needs the map, spinners, address field and marker icon set up
        // above.
        restoreSavedLocation();
    }

    /**
     * Precondition: all three spinners have a selection and selectedLatLng is set. Otherwise this
     * throws. A wifiInfo code or address that is null counts as changed. Coordinates are compared
     * with exact ==, so any camera move that updates selectedLatLng counts as a change.
     */
    private Boolean isDataChanged()
    {
        // Each selected display name is mapped back to its code through the same list its spinner
        // shows. All six values must match for the result to be false. For example, saved latitude
        // 31.2 against a camera target of 31.2000001 counts as changed.
        if(TextUtils.equals(wifiInfo.provinceCode, regionHelper.idForName(provinceSpinner.getSelectedItem().toString(), provinces)) &&
           TextUtils.equals(wifiInfo.areaCode, regionHelper.idForName(areaSpinner.getSelectedItem().toString(), areas)) &&
           TextUtils.equals(wifiInfo.cityCode, regionHelper.idForName(citySpinner.getSelectedItem().toString(), cities)) &&
           TextUtils.equals(wifiInfo.address, addressInput.getText().toString()) &&
           wifiInfo.latitude == selectedLatLng.getLatitude() &&
           wifiInfo.longitude == selectedLatLng.getLongitude())
        {
            return false;
        }

        return true;
    }

    private void showLoading(String text)
    {
        // While the dialog is already up, a second call is dropped, keeping the first message.
        if(loadingDialog.isShowing())
        {
            return ;
        }
        loadingDialog.setMessage(text);
        // The listener is replaced on every call.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // A back key-down dismisses the dialog. Any key event that reaches the dialog then
                // finishes the activity, and returning false lets the event go on.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_BACK) {
                    loadingDialog.dismiss();
                }
                finish();

                return false;
            }
        });
        loadingDialog.show();
    }

    /**
     * An empty or null address means device location is requested. Otherwise the saved coordinates
     * are used, and a geocode by address is added when a coordinate is 0.0.
     */
    private void restoreSavedLocation()
    {
        if (wifiInfo.address == null || wifiInfo.address.length() == 0) {
            showLoading("正在自动定位");
            LocationHelper.getInstance(this).requestLocation(new LocationCallback() {
                @Override
                public void finishLocation(int err, LocationInfo loc) {
                    // Without a fix the hotspot keeps its own point, and the user picks the region
                    // on the spinners.
                    if (err != 0 || loc == null) {
                        // Fallback point taken straight from the hotspot's stored coordinates.
                        selectedLatLng = new LatLng(wifiInfo.latitude, wifiInfo.longitude);
                        setupSpinners();
                        loadingDialog.dismiss();
                        return;
                    }
                    /* 移动地图到指定位置 */
                    selectedLatLng = new LatLng(loc.latitude, loc.longitude);
                    map.setCenter(selectedLatLng);
                    locationMarker = map.addMarker(new MarkerOptions()
                            .position(selectedLatLng)
                            .anchor(0.5f, 0.5f)
                            .icon(markerIcon)
                            .draggable(true));
                    // Draggability is set again on the marker object after it is created.
                    locationMarker.setDraggable(true);

                    /* 定位地图 */
                    provinces = regionHelper.getProvinces();
                    // Each lookup depends on the previous one. The province code picks the city
                    // list, and the city code picks the district list. Writing the codes into
                    // wifiInfo makes setupSpinners select these entries.
                    wifiInfo.provinceCode = provinces.get(regionHelper.indexOfName(loc.province, provinces)).second;
                    cities = regionHelper.getCities(wifiInfo.provinceCode);
                    wifiInfo.cityCode = cities.get(regionHelper.indexOfName(loc.city, cities)).second;
                    areas = regionHelper.getDistricts(wifiInfo.cityCode);
                    wifiInfo.areaCode = areas.get(regionHelper.indexOfName(loc.district, areas)).second;
                    // Missing parts become empty strings. For example, street "Renmin Rd" and
                    // number "5" give "Renmin Rd5".
                    addressInput.setText((loc.street != null ? loc.street : "") + (loc.streetNo != null ? loc.streetNo : ""));

                    moveCursorToEnd();

                    /* 初始化地区选择 */
                    setupSpinners();
                    // The dialog is dismissed only after the spinners are filled, on both the
                    // success path and the failure path.
                    loadingDialog.dismiss();
                }
            });
        } else {
            /* 使用现有的定位值  */
            if (wifiInfo.latitude == 0.0 || wifiInfo.longitude == 0.0) {
                // Reached when either coordinate is exactly 0.0, e.g. (0.0, 121.4). The marker is
                // still placed at the saved pair, and then the point is looked up by region and
                // address.
                addressInput.setText(wifiInfo.address);
                selectedLatLng = new LatLng(wifiInfo.latitude, wifiInfo.longitude);
                // This covers a marker already created by a map listener, such as a camera change.
                if (locationMarker == null) {
                    locationMarker = map.addMarker(new MarkerOptions()
                            .draggable(true)
                            .icon(markerIcon)
                            .position(selectedLatLng));
                    map.setCenter(selectedLatLng);
                } else {
                    locationMarker.setPosition(selectedLatLng);
                    map.setCenter(selectedLatLng);
                }
                moveCursorToEnd();
                setupSpinners();
                // Called after setupSpinners because it reads all three spinner selections and
                // returns early if the district has none.
                relocateByAddress();
            } else {
                addressInput.setText(wifiInfo.address);
                selectedLatLng = new LatLng(wifiInfo.latitude, wifiInfo.longitude);
                // The text and spinners are filled right away, but the marker and centering wait
                // 1000 ms. onDestroy drops this callback if the activity ends first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationMarker == null) {
                            locationMarker = map.addMarker(new MarkerOptions()
                                    .draggable(true)
                                    .icon(markerIcon)
                                    .position(selectedLatLng));
                            map.setCenter(selectedLatLng);
                        } else {
                            locationMarker.setPosition(selectedLatLng);
                            map.setCenter(selectedLatLng);
                        }
                    }
                }, 1000);
                moveCursorToEnd();
                setupSpinners();
            }
        }
    }

    private void moveCursorToEnd()
    {
        // Puts the caret after the last character once setText has replaced the text.
        Editable etext = addressInput.getText();
        if (etext instanceof Spannable) {
            Spannable spanText = (Spannable) etext;
            Selection.setSelection(spanText, etext.length());
        }
    }

    /**
     * All three callbacks are empty; the address is read directly from the field in isDataChanged,
     * saveResult and relocateByAddress.
     */
    private TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void initWebView() {
        mapWebView = new WebView(this);
        // JavaScript is on for the local map page, saved passwords are off, and the three named
        // interfaces are removed after the bridge is added.
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.getSettings().setSavePassword(false);
        mapWebView.addJavascriptInterface(new WifiMasterJsBridge(), "WifiMaster");
        mapWebView.removeJavascriptInterface("accessibility");
        mapWebView.removeJavascriptInterface("accessibilityTraversal");
        mapWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        // The file-URL access setters exist from API 16 on, where they are called by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ReflectUtils.invokeMethod(mapWebView.getSettings(), "setAllowFileAccessFromFileURLs", false);
            ReflectUtils.invokeMethod(mapWebView.getSettings(), "setAllowUniversalAccessFromFileURLs", false);
        }

        // 首次使用时把地图页面从资源复制到应用目录
        String filepath = AppConstants.AppDirs.getRootDir() + "/mapjs.html";
        File f = new File(filepath);
        // The page is copied only when no file exists at that path, so an existing copy is kept as
        // is.
        if (!f.exists()) {
            InputStream in = null;
            FileOutputStream out = null;

            try {
                in = this.getApplicationContext().getResources().openRawResource(R.raw.mapjs);
                out = new FileOutputStream(filepath);
                int bytesRead;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
                out.close();
                in.close();
            } catch (IOException e) {
                // A failed copy is only logged, and onCreate carries on.
                e.printStackTrace();
            }
        }
    }

    private void saveResult() {
        // Any missing part shows a toast and keeps the activity open.
        if ((areaSpinner.getSelectedItem() == null) ||
            (citySpinner.getSelectedItem().toString() == null)||
            (provinceSpinner.getSelectedItem().toString() == null)||
            (addressInput.getText().length() == 0)) {
            ToastUtils.showToast(this,"地址不完整，请先选择或填写完全");
            return;
        }

        /* 回传定位结果 */
        TWifiInfo info = new TWifiInfo(wifiInfo);
        info.provinceCode = regionHelper.idForName(provinceSpinner.getSelectedItem().toString(), provinces);
        info.cityCode = regionHelper.idForName(citySpinner.getSelectedItem().toString(), cities);
        info.areaCode = regionHelper.idForName(areaSpinner.getSelectedItem().toString(), areas);
        info.address = addressInput.getText().toString();
        info.latitude = selectedLatLng.getLatitude();
        info.longitude = selectedLatLng.getLongitude();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, info);
        intent.putExtras(bundle);

        // When the province and city codes are equal, the province name is left out of "loc". For
        // example, province "Aa" (code 100), city "Bb" (code 100) and district "Cc" give "BbCc".
        // With different codes the result is "AaBbCc".
        if (!info.provinceCode.equals(info.cityCode)) {
            intent.putExtra("loc", provinceSpinner.getSelectedItem().toString() + citySpinner.getSelectedItem().toString() + areaSpinner.getSelectedItem().toString());
        } else {
            intent.putExtra("loc", citySpinner.getSelectedItem().toString() + areaSpinner.getSelectedItem().toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void relocateByAddress() {
        if ((areaSpinner.getSelectedItem() == null) ||
            (citySpinner.getSelectedItem().toString() == null)||
            (provinceSpinner.getSelectedItem().toString() == null)) {
            return;
        }

        // The free-text address is appended as the fourth part, even when it is empty.
        queryAddress = provinceSpinner.getSelectedItem().toString() + "," +
                citySpinner.getSelectedItem().toString() + "," +
                areaSpinner.getSelectedItem().toString() + "," +
                addressInput.getText().toString();
        showLoading("正在根据地址查找...");

        // Removing first leaves at most one pending page load, however often this is called.
        handler.removeCallbacks(loadMapPageTask);
        handler.post(loadMapPageTask);
    }

    private TencentMap.OnMarkerDraggedListener markerDragListener = new TencentMap.OnMarkerDraggedListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {

        }

        @Override
        public void onMarkerDrag(Marker marker) {

        }

        // Only the drop position is stored; intermediate drag positions are ignored.
        @Override
        public void onMarkerDragEnd(Marker marker) {
            selectedLatLng = marker.getPosition();
        }
    };

    private TencentMap.OnMapLongClickListener mapLongClickListener = new TencentMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            // Stores the pressed point and creates or moves the marker, but does not re-center the
            // map.
            selectedLatLng = latLng;

            if (locationMarker == null) {
                locationMarker = map.addMarker(new MarkerOptions()
                        .draggable(true)
                        .icon(markerIcon)
                        .position(latLng));
            } else {
                locationMarker.setPosition(latLng);
            }
        }
    };

    private TencentMap.OnMapCameraChangeListener cameraChangeListener = new TencentMap.OnMapCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Events without a target are ignored.
            if(cameraPosition == null || cameraPosition.getTarget() == null) {
                return;
            }
            // Every camera move makes the map center the chosen point and drags the marker with
            // it. Panning therefore overrides an earlier long-click or drag.
            selectedLatLng = cameraPosition.getTarget();
            if (locationMarker == null) {
                locationMarker = map.addMarker(new MarkerOptions()
                        .draggable(true)
                        .icon(markerIcon)
                        .position(cameraPosition.getTarget()));
            }
            locationMarker.setPosition(cameraPosition.getTarget());
        }
        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {

        }
    };

    private Runnable loadMapPageTask = new Runnable() {
        @Override
        public void run() {

            // Reads the copy made by initWebView at the same root-directory path.
            String url = "file://" + AppConstants.AppDirs.getRootDir() + "/mapjs.html";
            mapWebView.loadUrl(url);
        }
    };

    private void setupSpinners()
    {
        /* 初始化界面数据 */
        regionHelper = new RegionLookup(this);
        provinces = regionHelper.getProvinces();
        provinceAdapter = new RegionAdapter(this, R.layout.spinner_dropdown_selected, provinces);
        provinceSpinner.setAdapter(provinceAdapter);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setOnItemSelectedListener(provinceSelectedListener);

        // With no saved province, the first province and its first city supply the lists.
        // wifiInfo.cityCode is not consulted in that case.
        if (wifiInfo.provinceCode == null || wifiInfo.provinceCode.length() == 0 ) {
            cities = regionHelper.getCities(provinces.get(0).second);
            areas = regionHelper.getDistricts(cities.get(0).second);
        } else {
            cities = regionHelper.getCities(wifiInfo.provinceCode);
            areas = regionHelper.getDistricts(wifiInfo.cityCode);
        }

        cityAdapter = new RegionAdapter(this, R.layout.spinner_dropdown_selected, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaAdapter = new RegionAdapter(this, R.layout.spinner_dropdown_selected, areas);
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adapters are set before any selection. The first selection event each spinner fires is
        // swallowed by the ready flags, so these selections do not reload the child lists.
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(citySelectedListener);

        areaSpinner.setAdapter(areaAdapter);
        areaSpinner.setOnItemSelectedListener(areaSelectedListener);

        if (wifiInfo.provinceCode == null || wifiInfo.provinceCode.length() == 0) {
            provinceSpinner.setSelection(0);
            // Selects the first city and first district by looking up the index of the first
            // entry's code.
            citySpinner.setSelection(regionHelper.indexOfId(cities.get(0).second, cities));
            areaSpinner.setSelection(regionHelper.indexOfId(areas.get(0).second, areas));
        } else {
            // Each saved code is turned into a position in the list that its spinner now shows.
            provinceSpinner.setSelection(regionHelper.indexOfId(wifiInfo.provinceCode, provinces));
            citySpinner.setSelection(regionHelper.indexOfId(wifiInfo.cityCode, cities));
            areaSpinner.setSelection(regionHelper.indexOfId(wifiInfo.areaCode, areas));
        }

    }

    private Spinner.OnItemSelectedListener provinceSelectedListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            if (!provinceSpinnerReady) {
                provinceSpinnerReady = true;
            } else {
                // The city list is reloaded for the chosen province's code, and city and district
                // are reset to their first entries.
                cities = regionHelper.getCities(provinceAdapter.getCodeAt(position));
                cityAdapter.setItems(cities);
                citySpinner.setSelection(0);

                // Districts come from the first city of the new list, matching the reset city
                // selection.
                areas = regionHelper.getDistricts(cityAdapter.getCodeAt(0));
                areaAdapter.setItems(areas);
                areaSpinner.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private Spinner.OnItemSelectedListener citySelectedListener = new Spinner.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            if (!citySpinnerReady) {
                citySpinnerReady = true;
            } else {
                // The district list is reloaded for the chosen city, and the district selection
                // resets to the first entry.
                areas = regionHelper.getDistricts(cityAdapter.getCodeAt(position));
                areaAdapter.setItems(areas);
                areaSpinner.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private Spinner.OnItemSelectedListener areaSelectedListener = new Spinner.OnItemSelectedListener() {
        // The district choice is read on demand by saveResult, isDataChanged and
        // relocateByAddress, so nothing happens here.
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * The superclass is built with no objects; count, items and row views all come from the Pair
     * list held here. getItem returns the display name, so getSelectedItem().toString() yields the
     * name that idForName maps back to a code.
     */
    private class RegionAdapter extends ArrayAdapter {

        private Context context;
        private int layoutResId;
        private ArrayList<Pair<String, String>> items;

        public RegionAdapter(Context context, int layoutId, ArrayList<Pair<String, String>> data) {
            super(context, layoutId);
            this.context = context;
            this.layoutResId = layoutId;
            // The list is held by reference; the activity's provinces, cities or areas field
            // points to the same list.
            items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i).first;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        public String getCodeAt(int i) {
            return items.get(i).second;
        }

        public void setItems(ArrayList<Pair<String, String>> data) {
            // Swaps in a new list and refreshes the spinner; the caller resets the selection
            // afterwards.
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so the text view is looked up only
            // when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false);
                // The layout passed in must contain a TextView with the id text1.
                viewHolder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleView.setText(items.get(position).first);

            return convertView;
        }
    }

    /**
     * Caches the row's text view between getView calls.
     */
    private static class ViewHolder {
        TextView titleView;
    }
}
