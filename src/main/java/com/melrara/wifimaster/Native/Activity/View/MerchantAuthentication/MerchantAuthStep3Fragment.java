/*
 * Third step of merchant verification: lists nearby Wi-Fi networks, strongest first, and lets the
 * merchant pick a secured one to claim for the shop. WifiScanner switches Wi-Fi on if needed,
 * scans, and builds the list on a background thread. It then posts back through its Handler so the
 * fragment can refresh WifiListAdapter and hide the progress bar. Tapping a secured network asks
 * the server for its share status. A payload of 1 leads to a reclaim confirmation, and any other
 * payload claims the network directly. Claiming stores the network in the shared merchantInfo and
 * opens step 4.
 */
package com.melrara.wifimaster.Native.Activity.View.MerchantAuthentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbebex.core.model.WkAccessPoint;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 第3步 选择热点页面
 */
public class MerchantAuthStep3Fragment extends MerchantAuthFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    /**
     * Created in onCreate, while the activity is attached, because its constructor gets the Wi-Fi
     * service from the activity.
     */
    private WifiScanner wifiScanner;

    private ListView wifiListView;
    private ProgressBar progressBar;

    /**
     * Shows the scanner's current list; refreshWifiList hands it that list before each redraw.
     */
    private WifiListAdapter wifiAdapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化WIFI扫描器
        wifiScanner = new WifiScanner(MerchantAuthStep3Fragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built once and reused, but the lines after this block run on every view
        // creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_merchant_auth_step3, null);
            rootView.findViewById(R.id.layout_toolbar_back).setOnClickListener(this);
            TextView tvTitle = (TextView) rootView.findViewById(R.id.txt_toolbar_title);
            tvTitle.setText("热点分享");

            wifiListView = (ListView) rootView.findViewById(R.id.listview_sharewifi_wifilist);
            wifiAdapter = new WifiListAdapter(getActivity());
            wifiListView.setAdapter(wifiAdapter);
            wifiListView.setOnItemClickListener(this);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_sharewifi);

            rootView.findViewById(R.id.btn_pageshare_refresh).setOnClickListener(this);
        }

        // Read from the host each time so that changes made in other steps are seen; the cast
        // requires the host to be MerchantAuthActivity.
        merchantInfo = ((MerchantAuthActivity) getActivity()).getOrCreateAuthInfo();

        // Each view creation starts a fresh scan without the one-second wait.
        wifiScanner.start();

        return rootView;
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_toolbar_back) {
            Activity activity = getActivity();
            if (!AppUtils.isActivityAlive(activity)) {
                return;
            }
            if (activity instanceof MerchantAuthActivity) {
                ((MerchantAuthActivity) activity).goBack();
            } else {
                activity.finish();
            }
        } else if (id == R.id.btn_pageshare_refresh) {
            // A manual refresh waits one second after startScan before reading results.
            wifiScanner.rescan();
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        final TWifiInfo wifiInfo = (TWifiInfo) adapter.getItem(position);

        // Only networks marked 4, which toTWifiInfos gives to secured networks, can be claimed;
        // taps on open networks, marked 1, do nothing.
        if (wifiInfo.shareState == 4) {
            checkHotspotStatus(merchantInfo.getShopId(), wifiInfo);
        }
    }

    void refreshWifiList() {
        // Passes the scanner's list itself, not a copy. scanNow clears that list first, so the
        // rows empty out before new results arrive.
        wifiAdapter.setItems(wifiScanner.getHotspots());
        wifiAdapter.notifyDataSetChanged();
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The dialog offers only a confirm button; dismissing it leaves the network unclaimed.
     */
    void confirmReclaim(final TWifiInfo wifiInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = "该热点已经被其他商户认领。追回热点前，请给热点设置一个新的无线密码。";
        AlertDialog dialog = builder.setTitle("是否要追回" + wifiInfo.ssid)
                .setMessage(message)
                .setPositiveButton("追回热点", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        claimHotspot(wifiInfo);
                    }
                })
                .create();
        dialog.show();
    }

    void claimHotspot(final TWifiInfo wifiInfo) {
        FragmentActivity activity = getActivity();
        if (!AppUtils.isActivityAlive(activity)) {
            return;
        }
        // Step 2's next button reads this field: once it is set, a later upload there goes
        // straight to step 5.
        merchantInfo.setWifiInfo(wifiInfo);

        if (activity instanceof MerchantAuthActivity) {
            ((MerchantAuthActivity) activity).showStep4();
        }
    }

    /**
     * The query runs on a background thread and its result is handled on the UI thread through
     * rootView.post. A null or unsuccessful result shows a toast, using the server message when
     * there is one. On success, a payload equal to Integer 1 asks for confirmation. Any other
     * value claims directly, and a payload that is not an Integer counts as 0.
     */
    private void checkHotspotStatus(final int shopId, final TWifiInfo wifiInfo) {
        showLoading("正在检查热点状态…");
        ThreadUtils.runInBackground(new Runnable() {
            @Override public void run() {
                final TaskState result = DataInterface.getInstance(getActivity())
                        .queryShareStatus(2, shopId, wifiInfo);
                rootView.post(new Runnable() {
                    @Override public void run() {
                        // The result is dropped if the activity is no longer usable.
                        if (!AppUtils.isActivityAlive(getActivity())){
                            return;
                        }
                        hideLoading();
                        if (result == null) {
                            ToastUtils.showToast("检查失败，请重试");
                        } else if (!result.isSuccess()) {
                            if (TextUtils.isEmpty(result.message)) {
                                ToastUtils.showToast("检查失败，请重试");
                            } else {
                                ToastUtils.showToast(result.message);
                            }
                        } else {
                            int occupyShopId = result.payload instanceof Integer ? (Integer) result.payload : 0;
                            if (occupyShopId == 1) {
                                confirmReclaim(wifiInfo);
                            } else {
                                claimHotspot(wifiInfo);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Caches the three child views of a row so that recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView nameText;
        TextView contentText;
        ImageView iconView;

        static ViewHolder fromView(View parent) {
            ViewHolder holder = new ViewHolder();
            holder.nameText = (TextView) parent.findViewById(R.id.listitem_sharewifi_name);
            holder.contentText = (TextView) parent.findViewById(R.id.listitem_sharewifi_content);
            holder.iconView = (ImageView) parent.findViewById(R.id.listitem_sharewifi_img);
            return holder;
        }
    }

    static class WifiListAdapter extends BaseAdapter {
        /**
         * Indexed by signal level 0 to 3; lockedSignalIcons holds the same levels with a lock for
         * secured networks.
         */
        static final int[] signalIcons = {
                R.drawable.wifi_signal_none,
                R.drawable.wifi_signal1,
                R.drawable.wifi_signal2,
                R.drawable.wifi_signal3
        };

        static final int[] lockedSignalIcons = {
                R.drawable.wifi_signal_none_lock,
                R.drawable.wifi_signal1_lock,
                R.drawable.wifi_signal2_lock,
                R.drawable.wifi_signal3_lock
        };

        private Context context;

        private List<TWifiInfo> items;

        public WifiListAdapter(Context context) {
            // Starts with an empty list so getCount returns 0 before the first scan finishes.
            this.items = Collections.emptyList();
            this.context = context;
        }

        public void setItems(List<TWifiInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; a recycled view already
            // carries its ViewHolder as its tag.
            if (convertView == null) {
                LayoutInflater linflater = LayoutInflater.from(context);
                convertView = linflater.inflate(R.layout.listitem_wifi, parent, false);
                holder = ViewHolder.fromView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TWifiInfo wifiInfo = items.get(position);

            bindItem(holder, wifiInfo);

            return convertView;
        }

        private void bindItem(ViewHolder holder, TWifiInfo wifiInfo) {
            // The BSSID is shown when the SSID is empty.
            if (!TextUtils.isEmpty(wifiInfo.ssid)) {
                holder.nameText.setText(wifiInfo.ssid);
            } else {
                holder.nameText.setText(wifiInfo.bssid);
            }
            int level = AppUtils.getSignalLevel(wifiInfo.rssi);
            holder.iconView.setImageResource(signalIconFor(level, wifiInfo.security));
            // Open networks, marked 1, get a gray not-shareable label. Other rows hide the label,
            // which also clears it from recycled rows.
            if (wifiInfo.shareState == 1) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText("不可分享");
                holder.contentText.setTextColor(
                        ContextCompat.getColor(context, R.color.text_gray));
            } else {
                holder.contentText.setVisibility(View.GONE);
            }
        }

        private int signalIconFor(int level, int security) {
            // A level outside 0 to 3 gets the plain no-signal icon, even for a secured network.
            // Example: level 2 with security 0 gives wifi_signal2, and with any other security
            // value gives wifi_signal2_lock.
            if (level > 3 || level < 0) {
                return R.drawable.wifi_signal_none;
            }
            return security == 0 ? signalIcons[level] : lockedSignalIcons[level];
        }
    }

    static class  WifiScanner {
        private MerchantAuthStep3Fragment fragment;
        private WifiManager wifiManager;
        private List<TWifiInfo> hotspots = new ArrayList<>();
        /**
         * Bound to the thread that builds the scanner, which is the UI thread in onCreate, so
         * delayed and posted runnables run there.
         */
        private Handler handler = new Handler();

        public WifiScanner(MerchantAuthStep3Fragment fragment) {
            this.fragment = fragment;
            this.wifiManager = (WifiManager) fragment.getActivity().getSystemService(Context.WIFI_SERVICE);
        }

        public void start() {
            enableWifiAndScan(false);
        }

        public void rescan() {
            enableWifiAndScan(true);
        }

        private void enableWifiAndScan(final boolean withDelay) {
            // If Wi-Fi is off, it is switched on and the scan waits 5000 ms; otherwise the scan
            // starts at once.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        scanNow(withDelay);
                    }
                }, 5000);
            } else {
                scanNow(withDelay);
            }
        }

        private void scanNow(final boolean withDelay) {
            fragment.showProgress();

            int wifiState = wifiManager.getWifiState();
            // The ENABLING state also counts, so a scan right after switching Wi-Fi on still goes
            // ahead. Any other state hides the progress bar and shows a toast.
            if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                // Emptied and redrawn before the new scan so that stale rows disappear.
                hotspots.clear();
                fragment.refreshWifiList();
                wifiManager.startScan();
                ThreadUtils.runInBackground(new Runnable() {
                    @Override public void run() {
                        // Only rescan sleeps 1000 ms here before reading results; an interrupted
                        // sleep is ignored.
                        if (withDelay) {
                            try {
                                Thread.sleep(1000);
                            } catch (Throwable e) {
                                // do nothing
                            }
                        }

                        List<ScanResult> results = wifiManager.getScanResults();

                        // 按信号强度排序
                        Collections.sort(results, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                return compareLevels((ScanResult) obj1, (ScanResult) obj2);
                            }

                            // Sorts strongest first. For levels -40 and -70, the result is -70 -
                            // (-40) = -30, so the -40 network comes first. Null entries compare as
                            // equal.
                            public int compareLevels(ScanResult result1, ScanResult result2) {
                                if (result1 == null || result2 == null) {
                                    return 0;
                                }
                                return result2.level - result1.level;
                            }
                        });

                        // The new list is built on the background thread; the adapter only
                        // receives it in the posted refreshWifiList.
                        hotspots = toTWifiInfos(results);

                        // Runs on the UI thread through the scanner's Handler.
                        handler.post(new Runnable() {
                            @Override public void run() {
                                fragment.hideProgress();
                                fragment.refreshWifiList();
                            }
                        });
                    }
                });
            } else {
                fragment.hideProgress();
                ToastUtils.showToast(fragment.getActivity(), "wifi没有开启，请先点开启wifi");
            }
        }

        public List<TWifiInfo> getHotspots() {
            return hotspots;
        }

        private List<TWifiInfo> toTWifiInfos(List<ScanResult> scanResults) {
            List<TWifiInfo> twifiInfos = new ArrayList<>();
            // Null results and results with an empty SSID or BSSID are skipped.
            for (ScanResult scanResult : scanResults) {
                if (scanResult == null) {
                    continue;
                }
                // 注意，SSID和BSSID不能为空
                if (TextUtils.isEmpty(scanResult.SSID) || TextUtils.isEmpty(scanResult.BSSID)) {
                    continue;
                }
                TWifiInfo twifiInfo = new TWifiInfo();
                twifiInfo.ssid = scanResult.SSID;
                twifiInfo.bssid = scanResult.BSSID;
                twifiInfo.capabilities = scanResult.capabilities;
                twifiInfo.rssi = scanResult.level;
                twifiInfo.security = WkAccessPoint.getSecurity(scanResult.capabilities);
                // Security 0 is what the adapter draws without a lock. Those networks are marked 1
                // (not shareable, not tappable), and every other network is marked 4.
                if (twifiInfo.security == 0) {
                    twifiInfo.shareState = 1;
                } else {
                    twifiInfo.shareState = 4;
                }
                twifiInfos.add(twifiInfo);

            }
            return twifiInfos;
        }
    }
}
