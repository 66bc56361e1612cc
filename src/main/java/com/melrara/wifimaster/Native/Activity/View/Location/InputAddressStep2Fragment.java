/*
 * Second step: lists shops near the point received in the "map_point" argument, lets the user
 * filter them by name, or lets them go on to create a new shop. searchShops is the single route to
 * the search client. It runs a keyword search that also passes the point's street field (the
 * district name from step 1), or a nearby search around the known location, or first geocodes the
 * region text when no location is known. Typing, pull-to-refresh and a new point restart at page
 * 1, and the adapter's load-more asks for the next page; pageIndex is the shared counter and is
 * rolled back when a page fails. Choosing a result fills its region keys and returns it through
 * the activity, while the create button passes the point and the typed name to step 3.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Activity.InputAddressActivity;
import com.melrara.wifimaster.Native.Activity.View.Location.adapter.ShopListAdapter;
import com.melrara.wifimaster.Native.Struct.MapPointGroup;
import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.Native.data.location.LocationInfo;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.amap.parser.MapApiClient;
import com.melrara.wifimaster.util.AppUtils;

public class InputAddressStep2Fragment extends InputAddressFragment implements
        View.OnClickListener,
        ShopListAdapter.OnItemClickListener,
        ShopListAdapter.OnLoadMoreListener {

    private View contentView;
    private View listTitleView;
    private View createShopButton;
    private EditText searchInput;
    private View clearButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView shopRecyclerView;
    private ShopListAdapter shopAdapter;

    /**
     * The point from step 1. Its location may be filled in later by geocoding, and later pages
     * then reuse it.
     */
    private TMapPoint mapPoint;
    /**
     * Created once and reused, so removeCallbacks can cancel the pending search.
     */
    private Runnable searchRunnable;
    /**
     * 1-based page counter. loadMore raises it before asking, and failures lower it again.
     */
    private int pageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance builds its own search client. areaProvider still has to come from
        // setDependencies, because fillMissingAddress reads it.
        searcher = new MapApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_input_address_step2, null);
            bindViews(contentView);
        }
        // Runs each time the view is shown, including a reused view, so the list starts at the
        // top.
        shopRecyclerView.getLayoutManager().scrollToPosition(0);
        Bundle bundle = getArguments();
        // Arguments are read again on every view creation. setMapPoint ignores the same instance,
        // so this triggers no duplicate search.
        setMapPoint(bundle != null ? (TMapPoint) bundle.getParcelable("map_point") : null);
        return contentView;
    }

    @Override
    public void onDestroy() {
        if (searcher != null) {
            searcher.cancelAll();
        }
        super.onDestroy();
    }

    private void bindViews(View view) {
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txt_toolbar_title)).setText("商铺地址");

        listTitleView = view.findViewById(R.id.listTitle);
        createShopButton = view.findViewById(R.id.createShopPoint);
        createShopButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 without clearing the adapter. The page-1 answer
                // replaces the list through setPoints.
                pageIndex = 1;
                searchShops(pageIndex);
            }
        });
        shopRecyclerView = (RecyclerView) refreshLayout.findViewById(R.id.shopList);
        shopRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        shopRecyclerView.setAdapter(shopAdapter = new ShopListAdapter());
        shopAdapter.setOnItemClickListener(this);
        shopAdapter.setOnLoadMoreListener(this);

        clearButton = view.findViewById(R.id.clearEditText);
        // Hidden until the field has text; afterTextChanged toggles it from then on.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);
        searchInput = (EditText) view.findViewById(R.id.search_shop_name);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including the clear button's setText(null), schedules a search.
                scheduleSearch();
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setMapPoint(TMapPoint mapPoint) {
        // A null argument keeps the current point but still searches again if one exists. Passing
        // the same instance again returns at once with no search.
        if (mapPoint != null) {
            if (this.mapPoint == mapPoint) {
                return;
            }
            this.mapPoint = mapPoint;
        }
        if (this.mapPoint != null) {
            pageIndex = 1;
            searchShops(pageIndex);
        }
    }

    // Restarts the search 500 ms after the last keystroke
    private void scheduleSearch() {
        if (searchRunnable == null) {
            searchRunnable = new Runnable() {
                @Override
                public void run() {
                    pageIndex = 1;
                    // Unlike pull-to-refresh, a typed search empties the list before the new page
                    // 1 arrives.
                    shopAdapter.clearData();
                    searchShops(pageIndex);
                }
            };
        }
        // Removing the pending runnable first means that of several keystrokes within 500 ms only
        // the last one searches.
        shopRecyclerView.removeCallbacks(searchRunnable);
        shopRecyclerView.postDelayed(searchRunnable, 500L);
    }

    /**
     * Page 1 replaces the list and later pages append to it. The flag passed along is whether this
     * page had any points. The keyword is captured when the request starts. A new page 1 silences
     * the answers of the requests before it. A failed page is asked again on the next load.
     */
    private void searchShops(final int page) {
        if (page == 1) {
            searcher.cancelAll();
        }
        final String keyword = searchInput.getText().toString().trim();
        final com.bluefay.core.Callback callback = new com.bluefay.core.Callback() {

            @Override
            public void run(int result, String explain, Object response) {
                // The refresh spinner stops on any answer, success or failure.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if (result == 1) {
                    // On success the answer is cast to MapPointGroup without a type check.
                    MapPointGroup group = ((MapPointGroup) response);
                    if (page == 1) {
                        shopAdapter.setPoints(group.points, !AppUtils.isEmpty(group.points));
                    } else {
                        shopAdapter.appendPoints(group.points, !AppUtils.isEmpty(group.points));
                    }
                    shopAdapter.setKeyword(keyword);
                    shopAdapter.notifyDataSetChanged();
                    // The create button shows only when a keyword was typed.
                    if (TextUtils.isEmpty(keyword)) {
                        createShopButton.setVisibility(View.GONE);
                    } else {
                        createShopButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Example: loadMore raised pageIndex to 3 and page 3 fails, so pageIndex
                    // becomes 2 and the next loadMore asks for 3 again.
                    pageIndex = page - 1;
                    shopAdapter.loadFailed();
                }
            }

        };
        // A keyword search needs both a keyword and a street value. Otherwise the plain nearby
        // listing runs and the list title shows.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(mapPoint.street)) {
            listTitleView.setVisibility(View.GONE);
            searcher.searchNearbyInCity(keyword, mapPoint.location, mapPoint.street, page, callback);
        } else {
            listTitleView.setVisibility(View.VISIBLE);
            // Hidden here, but the answer shows the button again if the keyword is non-empty, for
            // example when a keyword was typed but street is empty.
            createShopButton.setVisibility(View.GONE);
            if (mapPoint.location == null) {
                // No location yet: geocode the selected region first, then search around it
                searcher.geocode(mapPoint.city + mapPoint.district + mapPoint.street, new com.bluefay.core.Callback() {
                    @Override
                    public void run(int result, String explain, Object response) {
                        // The geocode query is the three names joined with no separator, province,
                        // city and district in the shifted fields.
                        LocationInfo location = (result == 1 && response instanceof TMapPoint) ? ((TMapPoint) response).location : null;
                        if (location == null) {
                            // A failed geocode rolls back the page exactly as a failed search
                            // does.
                            pageIndex = page - 1;
                            shopAdapter.loadFailed();
                        } else {
                            // Stored on the point so later pages and refreshes skip geocoding.
                            InputAddressStep2Fragment.this.mapPoint.location = location;
                            searcher.searchNearby(keyword, InputAddressStep2Fragment.this.mapPoint.location, page, callback);
                        }
                    }
                });
            } else {
                searcher.searchNearby(keyword, mapPoint.location, page, callback);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back goes through the activity's own goBack when possible, and otherwise finishes the
        // activity.
        if (id == R.id.cancel || id == R.id.layout_toolbar_back) {
            Activity activity = getActivity();
            if (AppUtils.isActivityAlive(activity)) {
                if (activity instanceof InputAddressActivity) {
                    ((InputAddressActivity) activity).goBack();
                } else {
                    activity.finish();
                }
            }
        } else if (id == R.id.createShopPoint) {
            FragmentActivity activity = getActivity();
            if (activity instanceof InputAddressActivity) {
                ((InputAddressActivity) activity).showStep3(this.mapPoint, searchInput.getText().toString().trim());
            }
        } else if (id == R.id.clearEditText) {
            // Clearing the field runs afterTextChanged, which hides this button and schedules a
            // fresh search.
            searchInput.setText(null);
        }
    }

    @Override
    public void loadMore() {
        // Pre-increment, so pageIndex already holds the page being requested.
        searchShops(++pageIndex);
    }

    @Override
    public void onItemClick(int position, View view) {
        Object data = shopAdapter.getItem(position);
        // Only TMapPoint items are returned. Taps on any other adapter item are ignored.
        if (data instanceof TMapPoint) {
            FragmentActivity activity = getActivity();
            if (activity instanceof InputAddressActivity) {
                TMapPoint shop = (TMapPoint) data;
                fillMissingAddress(shop);
                ((InputAddressActivity) activity).finishWithPoint(shop);
            }
        }
    }

    // Fills the shop's region codes; falls back to the selected region when they can't be resolved
    private void fillMissingAddress(TMapPoint shop) {
        // Runs only when at least one of the three keys is empty. A fully keyed shop is returned
        // as it is.
        if (TextUtils.isEmpty(shop.uid)
                || TextUtils.isEmpty(shop.tag)
                || TextUtils.isEmpty(shop.remark)) {
            // The array is read as province, city and district at indexes 0, 1 and 2. Each
            // non-null entry overwrites both the name and the key of its level.
            Pair<String, String>[] paths = areaProvider.findPath(shop.city, shop.district, shop.street);
            if (paths[0] != null) {
                shop.city = paths[0].first;
                shop.uid = paths[0].second;
            }
            if (paths[1] != null) {
                shop.district = paths[1].first;
                shop.tag = paths[1].second;
            }
            if (paths[2] != null) {
                shop.street = paths[2].first;
                shop.remark = paths[2].second;
            }
            // If any key is still missing, all six fields are replaced by the step 1 region.
            // Example: findPath matches the province and city but not the district, so remark
            // stays empty and the whole region comes from mapPoint, which avoids mixing levels.
            if (TextUtils.isEmpty(shop.uid)
                    || TextUtils.isEmpty(shop.tag)
                    || TextUtils.isEmpty(shop.remark)) {
                shop.city = mapPoint.city;
                shop.uid = mapPoint.uid;
                shop.district = mapPoint.district;
                shop.tag = mapPoint.tag;
                shop.street = mapPoint.street;
                shop.remark = mapPoint.remark;
            }
        }
    }

}
