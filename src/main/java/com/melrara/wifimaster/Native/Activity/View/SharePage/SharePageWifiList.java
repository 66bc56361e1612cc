/*
 * Lists the access points in range with each one's owner status and opens the input step for the
 * one the user picks. WifiScanner turns Wi-Fi on when needed and starts a scan. On a background
 * thread it then looks up the owner record of every scan result through DataInterface. It posts
 * back to its main-thread Handler so the page hides the spinner and refreshes WifiListAdapter. The
 * results list is the state shared across those threads: the worker replaces it, and updateList
 * hands the current one to the adapter. Tapping a shareable item opens the input page with type 0.
 * A shared item asks first and then uses type 1.
 */
package com.melrara.wifimaster.Native.Activity.View.SharePage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Native.Activity.ShareWifiActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.ApOwnerRecord;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharePageWifiList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Created in onCreate, before any view exists, because its constructor needs the attached
     * activity; scanning only starts once the views below exist.
     */
    private WifiScanner scanner;
    private WifiListAdapter adapter;
    private ShareWifiActivity shareActivity;
    private ListView listView;
    private ProgressBar progressBar;

    public static SharePageWifiList newInstance() {
        return new SharePageWifiList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsAgent.getInstance().onEvent("apConquerListOpen");
        scanner = new WifiScanner(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.page_sharewifi_list, null);

        // The cast requires the page to be hosted by ShareWifiActivity, which shareWifi calls
        // into.
        shareActivity = (ShareWifiActivity) getActivity();

        listView = (ListView) layout.findViewById(R.id.listview_sharewifi_wifilist);

        adapter = new WifiListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);


        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar_sharewifi);
        layout.findViewById(R.id.btn_pageshare_refresh).setOnClickListener(this);

        // Starting here rather than in onCreate means progressBar and adapter exist before scan
        // touches them.
        scanner.start();

        return layout;
    }

    @Override
    public void onClick(View v) {
            // Only the refresh button registers this listener, so no id check is made.
            AnalyticsAgent.getInstance().onEvent("apConquerListRereshClick");
            scanner.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnalyticsAgent.getInstance().onEvent("apConquerListItemClick");
        // The item is the ApOwnerRecord at that position, as returned by WifiListAdapter.getItem.
        ApOwnerRecord record = (ApOwnerRecord) parent.getAdapter().getItem(position);
        // Status 4 (shareable) goes straight to the input page as a share; status 3 (belongs to
        // someone) needs confirmation to reclaim; every other status is ignored.
        if (record.ownerStatus == 4) {
            shareWifi(record, 0);
        } else if (record.ownerStatus == 3) {
            showRetryDialog(record);
        }
    }

    void updateList() {
        // The adapter keeps the scanner's list object, so clearing that list in scan empties the
        // adapter's data too, while a replaced list needs another call here.
        adapter.setItems(scanner.getResults());
        adapter.notifyDataSetChanged();
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    void showRetryDialog(final ApOwnerRecord record) {
        new AlertDialog.Builder(getActivity())
                .setTitle("是否要追回" + record.ssid)
                .setMessage("追回热点前，请给热点设置一个新的无线密码。")
                .setPositiveButton("追回热点", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Type 1 marks a reclaim, against type 0 for a first share.
                        shareWifi(record, 1);
                    }
                })
                .create().show();
    }

    void shareWifi(final ApOwnerRecord record, int type) {
        // Hands the record, converted to TWifiInfo, and the type to the hosting activity, which
        // switches to the input page.
        shareActivity.showInputPage(buildWifiInfo(record), type);
    }

    /**
     * Copies the record field by field; level becomes rssi, extra becomes apExtra and ownerStatus
     * becomes shareState.
     */
    private TWifiInfo buildWifiInfo(final ApOwnerRecord record) {
        TWifiInfo wifi = new TWifiInfo();
        wifi.ssid = record.ssid;
        wifi.bssid = record.bssid;
        wifi.security = record.security;
        wifi.apRef = record.apRef;
        wifi.apExtra = record.extra;
        wifi.rssi = record.level;
        wifi.shareState = record.ownerStatus;
        return wifi;
    }

    static class WifiScanner {
        /**
         * Created in onCreate on the main thread, so it is bound to that looper and every runnable
         * posted to it can touch views.
         */
        private Handler handler = new Handler();
        private WifiManager wifiManager;
        private Context context;
        private SharePageWifiList page;
        /**
         * Starts empty so getResults never returns null before the first query ends.
         */
        private List<ApOwnerRecord> results = new ArrayList<ApOwnerRecord>();

        public WifiScanner(SharePageWifiList page) {
            this.page = page;
            // Kept for the delayed scan and the query, which may run after the page has left.
            context = page.getActivity().getApplicationContext();
            wifiManager = (WifiManager) page.getActivity().getSystemService(Context.WIFI_SERVICE);
        }

        public void start() {
            ensureWifiAndScan();
        }

        public void refresh() {
            ensureWifiAndScan();
        }

        private void ensureWifiAndScan() {
            if (!wifiManager.isWifiEnabled()) {
                // Turning Wi-Fi on does not complete at once, so the scan is deferred 5000 ms;
                // scan then accepts either the enabled or the enabling state.
                wifiManager.setWifiEnabled(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scan();
                    }
                }, 5000);
            } else {
                scan();
            }
        }

        private void scan() {
            page.showProgress();
            int state = wifiManager.getWifiState();
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
                // Clearing and refreshing first empties the visible list while the new scan and
                // owner query run.
                results.clear();
                page.updateList();
                // startScan only requests a scan; the results read below are whatever the system
                // holds when the worker runs.
                wifiManager.startScan();

                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        List<ScanResult> scanResults = wifiManager.getScanResults();
                        // The list is replaced, not filled, on the worker thread; the main thread
                        // picks it up through getResults once the runnable below runs.
                        results = DataInterface.getInstance(context).queryWifiInfoOwner(scanResults);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                page.hideProgress();
                                page.updateList();
                            }
                        });
                    }
                });
            } else {
                // Reached when Wi-Fi is disabling, disabled or in an unknown state, including when
                // the delayed scan finds it still not on.
                ToastUtils.showToast(context, "wifi没有开启，请先点开启wifi");
            }
        }

        public List<ApOwnerRecord> getResults() {
            return results;
        }
    }

    static class WifiListAdapter extends BaseAdapter {
        /**
         * An empty immutable list makes getCount return 0 until the first setItems.
         */
        private List<ApOwnerRecord> items = Collections.emptyList();
        private Context context;

        public WifiListAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Stores the given list itself rather than a copy.
         */
        public void setItems(List<ApOwnerRecord> items) {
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
            // The position serves as id, so ids do not stay with a record across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View target, ViewGroup parent) {
            WifiItemViewHolder holder = null;
            // Inflates a row only when no recycled view is offered; a recycled one already carries
            // its holder as its tag.
            if (target == null) {
                target = LayoutInflater.from(context).inflate(R.layout.listitem_wifi, parent, false);
                holder = WifiItemViewHolder.create(target);
                target.setTag(holder);
            } else {
                holder = (WifiItemViewHolder) target.getTag();
            }

            bindItem(holder, items.get(position));

            return target;
        }

        private void bindItem(WifiItemViewHolder holder, ApOwnerRecord record) {
            // An empty or null SSID falls back to the BSSID so the row still has a label.
            if (!TextUtils.isEmpty(record.ssid)) {
                holder.nameView.setText(record.ssid);
            } else {
                holder.nameView.setText(record.bssid);
            }

            // AppUtils.getSignalLevel maps the raw level to a bucket, and getSignalIcon only
            // indexes its arrays for buckets 0 to 3.
            int level = AppUtils.getSignalLevel(record.level);
            holder.iconView.setImageResource(getSignalIcon(level, record.security));

            holder.contentView.setText(getStatusText(record));

            //不同的状态文字颜色不同
            if (record.ownerStatus == 4) {//可分享
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.text_green));
            } else if (record.ownerStatus == 3) {//已分享
                // Status 3 and every other status share the gray color; only shareable rows are
                // green.
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
            } else {//以外
                holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
            }

        }

        private String getStatusText(ApOwnerRecord record) {
            // Statuses 1, 2 and 4 have fixed texts; 0 and any unlisted value read as unknown.
            switch (record.ownerStatus) {
                case 0:
                    return "未知";
                case 1:
                    return "不可分享";
                case 2:
                    return "自己的";
                case 3:
                    // The owner name is preferred, then the last four characters of the account,
                    // then those of the id (all of a shorter one). The literal text "null" counts
                    // as no value. For example, account "13812345678" shows "属于 用户5678".
                    if (record.masterNickName != null && !record.masterNickName.equals("null") && record.masterNickName.length() != 0) {
                        return "属于 " + record.masterNickName;
                    }else if(record.phone != null && !record.phone.equals("null") && record.phone.length() != 0){
                        return "属于 用户"+record.phone.substring(Math.max(0, record.phone.length()-4),record.phone.length());
                    }else if(record.uhid != null && record.uhid.length() != 0){
                        return "属于 用户"+record.uhid.substring(Math.max(0, record.uhid.length()-4),record.uhid.length());
                    } else{
                        return "属于 未知用户";
                    }
                case 4:
                    return "可分享";
            }
            return "未知";
        }

        /**
         * Indexed by signal level 0 to 3, weakest first; the secured-network array below follows
         * the same order.
         */
        static final int signalIcons[] = {
                R.drawable.wifi_signal_none,
                R.drawable.wifi_signal1,
                R.drawable.wifi_signal2,
                R.drawable.wifi_signal3};

        static final int lockedSignalIcons[] = {
                R.drawable.wifi_signal_none_lock,
                R.drawable.wifi_signal1_lock,
                R.drawable.wifi_signal2_lock,
                R.drawable.wifi_signal3_lock};

        private int getSignalIcon(int level, int security) {
            // A level outside 0 to 3 gets the open none icon even for a secured network. For
            // example, level 2 with security 0 gives wifi_signal2, and level 2 with any nonzero
            // security gives wifi_signal2_lock.
            if (level > 3 || level < 0) {
                return R.drawable.wifi_signal_none;
            }

            if (security == 0) {
                return signalIcons[level];
            } else {
                return lockedSignalIcons[level];
            }
        }
    }

    static class WifiItemViewHolder {
        TextView nameView;
        TextView contentView;
        ImageView iconView;

        /**
         * Finds the three row views once per inflated row so that getView can rebind recycled rows
         * without looking them up again.
         */
        static WifiItemViewHolder create(View v) {
            WifiItemViewHolder holder = new WifiItemViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.listitem_sharewifi_name);
            holder.contentView = (TextView) v.findViewById(R.id.listitem_sharewifi_content);
            holder.iconView = (ImageView) v.findViewById(R.id.listitem_sharewifi_img);
            return holder;
        }
    }

}
