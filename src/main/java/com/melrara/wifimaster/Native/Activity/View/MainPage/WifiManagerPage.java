/*
 * Shows who owns the connected Wi-Fi hotspot in a list header, and below it a sectioned list of
 * the user's audit records, personal hotspots and merchant hotspots. WifiDataLoader holds the
 * three lists: loadData reads cached copies at once, and reloadAsync fetches from the network on a
 * background thread, reloads the cache and posts refreshList back to a handler. checkConnection
 * picks an action code from the connected network, using an open-network check, a saved-hotspot
 * match or a remote owner query. updateHeader maps that code to one of the show...State methods,
 * which set the header text and store the code as the action button's tag. A tap on that button
 * asks for location permission and passes the tag to handleAction, which opens sharing, a security
 * scan or a follow-up dialog, or shows a toast. HotspotListAdapter turns the lists into ListEntry
 * rows with section separators and binds each row through an ItemBinder holder.
 */
package com.melrara.wifimaster.Native.Activity.View.MainPage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.elbebex.core.WkApplication;
import com.elbebex.core.config.ConfigurationManager;
import com.elbebex.core.manager.WkWifiUtils;
import com.elbebex.core.model.WkAccessPoint;
import com.elbebex.sdk.apps.AppInstallChecker;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Hybrid.struct.TInitConfig;
import com.melrara.wifimaster.Native.Activity.AuditStatActivity;
import com.melrara.wifimaster.Native.Activity.EditAPInfoActivity;
import com.melrara.wifimaster.Native.Activity.MerchantAuthActivity;
import com.melrara.wifimaster.Native.Activity.SecurityScanActivity;
import com.melrara.wifimaster.Native.Activity.ShareWifiActivity;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.Native.Struct.ApOwnerRecord;
import com.melrara.wifimaster.Native.Struct.GroupRecord;
import com.melrara.wifimaster.Native.Struct.ShopInfo;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.TaskState;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.PermissionHelper;
import com.melrara.wifimaster.util.ThreadUtils;
import com.melrara.wifimaster.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WiFi管理页面
 */
public class WifiManagerPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Action codes stored as the header button's tag and passed to handleAction and updateHeader.
     */
    private static final int ACTION_NOT_SHARABLE = 1;
    private static final int ACTION_SCAN_CUR = 2;
    private static final int ACTION_FIND_SENDER = 3;
    /**
     * The value 0, set as the tag by showNearbyCount and showNoNearbyState, matches none of these
     * codes, so handleAction sends it to its final branch, which opens the sharing screen with no
     * hotspot.
     */
    private static final int ACTION_SHARE_CURRENT = 4;

    private ListView listView;
    private View headerView;
    private HotspotListAdapter adapter;

    private ImageView currentWifiIcon;
    private TextView nameText;
    private TextView ssidText;
    private TextView descText;
    private TextView actionButton;
    private TextView hintText;

    private FloatingActionButton addButton;

    /**
     * Built in createView, so openMerchantAuth and handleActionClick can only run after the view
     * has been created.
     */
    private PermissionHelper permissionHelper;
    /**
     * Supplied by the caller and used only in onResume; the data loader posts through its own
     * Handler.
     */
    private Handler handler;
    private WifiDataLoader dataLoader;

    /**
     * activity is assigned before the loader is built because WifiDataLoader's constructor reads
     * page.activity to take its context.
     */
    public WifiManagerPage(Activity activity, Handler handler) {
        super(activity);
        this.handler = handler;
        this.activity = activity;
        dataLoader = new WifiDataLoader(this);
        dataLoader.context = activity;
    }

    @Override
    public View createView() {
        // The activity passed to the constructor must be a FragmentActivity, or this cast throws
        // when the view is created.
        permissionHelper = new PermissionHelper((FragmentActivity) activity);
        // With loaded set here, openMerchantAuth and handleAction take their permission branches
        // rather than showing the app-key dialog once the view exists.
        dataLoader.loaded = true;
        View view = activity.getLayoutInflater().inflate(R.layout.page_content_wifimanager, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        this.listView = (ListView) view.findViewById(R.id.listview_wifimanager);
        this.adapter = new HotspotListAdapter(activity);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.headerView = createHeader();
        // The header must be added before setAdapter. ListView then wraps the adapter, so position
        // 0 is the header and entry i appears at position i + 1.
        this.listView.addHeaderView(this.headerView);
        this.listView.setAdapter(this.adapter);
        this.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.addButton = (FloatingActionButton) view.findViewById(R.id.btn_pagewifimanager_add);
        addButton.setOnClickListener(this);
        // The add button hides as soon as the user starts dragging the list. It reappears only
        // when scrolling stops with the header's row first and Wi-Fi connected. A fling changes
        // nothing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState)
                {
                    case SCROLL_STATE_IDLE:
                    {
                        if (listView.getFirstVisiblePosition() == 0) {
                            if (AppUtils.isWifiConnected(activity)) {
                                addButton.show();
                            }
                        }
                    }
                    break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                    {
                        addButton.hide();
                    }
                    break;
                    default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){

            }
        });
    }

    private View createHeader() {
        View view = LayoutInflater.from(activity).inflate(R.layout.page_wifimanager_header, null);
        this.currentWifiIcon = (ImageView) view.findViewById(R.id.img_pagemanager_curwifi);
        this.hintText = (TextView) view.findViewById(R.id.txt_pagemanager_hint);
        this.nameText = (TextView) view.findViewById(R.id.txt_pagemanager_name);
        // Clears the name until showConnectedWifi or a nearby state fills it in.
        this.nameText.setText(null);
        this.ssidText = (TextView) view.findViewById(R.id.txt_pagemanager_ssid);
        this.ssidText.setText(null);
        this.descText = (TextView) view.findViewById(R.id.txt_pagemanager_desc);
        this.actionButton = (TextView) view.findViewById(R.id.txt_pagemanager_action);
        this.actionButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header is added without data, so the wrapped adapter's item at 0 is null and reading
        // entry.type would fail.
        if (position == 0) {
            return;
        }

        // listView.getAdapter() returns the wrapped adapter, which removes the header offset;
        // calling the inner adapter with this position would be off by one. Separator rows are
        // disabled through isEnabled and never reach here. Merchant rows match neither branch and
        // do nothing.
        ListEntry entry = (ListEntry) (listView.getAdapter().getItem(position));
        if (entry.type == HotspotListAdapter.TYPE_HOTSPOT) {
            TWifiInfo wifiInfo = (TWifiInfo) entry.item;
            openEditApInfo(wifiInfo);
        } else if (entry.type == HotspotListAdapter.TYPE_AUDIT_ITEM) {
            ApRecord apRecord = (ApRecord) entry.item;
            openAuditStat(apRecord);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves a long press on the header unconsumed.
        if (position == 0) {
            return false;
        }
        ListEntry entry = (ListEntry) (listView.getAdapter().getItem(position));
        if (entry.type == HotspotListAdapter.TYPE_HOTSPOT) {
            TWifiInfo wifiInfo = (TWifiInfo) entry.item;
            // Deletion later removes the hotspot by matching its address, so the list position
            // passed here is not used as an index.
            confirmDelete(position, wifiInfo);
        }
        // Consumes the long press on every list row, including rows that do nothing, so no click
        // follows it.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pagewifimanager_add) {
            openMerchantAuth();
        } else if (view.getId() == R.id.txt_pagemanager_action) {
            // Each show...State method sets the action code; until the first one has run (the
            // owner of the connected hotspot is still being asked), the tap does nothing.
            if (actionButton.getTag() instanceof Integer) {
                handleActionClick((Integer) actionButton.getTag());
            }
        }
    }

    /**
     * Once loaded, opens merchant authorisation with the current shop, but only after location
     * permission is granted; a refusal does nothing. Before loading, the app-key dialog is shown
     * instead.
     */
    private void openMerchantAuth() {
        if (dataLoader.loaded) {
            permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        AnalyticsAgent.getInstance().onEvent("apConquerListClick");
                        Intent intent = new Intent(activity, MerchantAuthActivity.class);
                        intent.putExtra(AppConstants.EXTRA_SHOP_INFO, CategoryCache.getCurrentShop());
                        activity.startActivity(intent);
                    }
                }
            }, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            showWifiKeyDialog();
        }
    }

    /**
     * The action runs only when location permission is granted. If the header still shows the
     * permission prompt that showConnectedWifi writes for an unreadable SSID, the connection is
     * read again so the header name can be filled in before the action is dispatched.
     */
    private void handleActionClick(final int type) {
        permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    // This must match the prompt string in showConnectedWifi exactly; if the two
                    // texts differ, the header is never refreshed after permission is granted.
                    if (nameText.getText() != null && "获取WiFi信息需要授予位置权限".equals(nameText.getText().toString())){
                        try {
                            // Any exception during the re-read is logged and swallowed, so the
                            // action below still runs.
                            WifiManager manager = (WifiManager) WkApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = manager.getConnectionInfo();
                            showConnectedWifi(wifiInfo);
                        } catch (Exception e) {
                            com.bluefay.log.Logger.error(e);
                        }
                    }
                    dataLoader.handleAction(type);
                }
            }
        }, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    void openEditApInfo(TWifiInfo wifiInfo) {
        AnalyticsAgent.getInstance().onEvent("apManageItemClick");
        Intent intent = new Intent(activity, EditAPInfoActivity.class);
        Bundle data = new Bundle();
        data.putSerializable(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
        intent.putExtras(data);
        activity.startActivity(intent);
    }

    void openAuditStat(ApRecord apRecord) {
        Intent intent = new Intent(activity, AuditStatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", apRecord);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * A null or empty icon leaves the current image in place; onResume resets it to the default
     * icon before checking the connection.
     */
    void loadHeaderIcon(String icon) {
        if (!TextUtils.isEmpty(icon)) {
            ImageLoader.getInstance().displayImage(icon, currentWifiIcon);
        }
    }

    void showAddButton() {
        addButton.setVisibility(View.VISIBLE);
    }

    void hideAddButton() {
        addButton.setVisibility(View.GONE);
    }

    /**
     * With no hotspot, the sharing screen opens with no extras, as the nearby-share action
     * requires. Otherwise showTabs and followUp are passed as flags: sharing the current network
     * sends (true, false), and the follow-up dialog sends (true, true).
     */
    void openShareWifi(TWifiInfo apRecord, boolean showTabs, boolean followUp) {
        if(apRecord == null) {
            Intent intent = new Intent(activity, ShareWifiActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, ShareWifiActivity.class);
            intent.putExtra(AppConstants.EXTRA_HAS_WIFI_INFO, showTabs);
            intent.putExtra(AppConstants.EXTRA_FIND_BACK, followUp);

            Bundle bundle = new Bundle();
            bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, apRecord);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    void openSecurityScan(TWifiInfo wifiRecord) {
        Intent intent = new Intent(activity, SecurityScanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, wifiRecord);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Only a positive button is set, so dismissing the dialog does nothing. Confirming opens
     * sharing for this hotspot with the follow-up flag on.
     */
    void showFollowUpDialog(final TWifiInfo curWifiInfo) {
        new AlertDialog.Builder(activity)
            .setTitle("是否要追回" + curWifiInfo.ssid)
            .setMessage("追回热点前，请给热点设置一个新的无线密码。")
            .setPositiveButton("追回热点", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openShareWifi(curWifiInfo, true, true);
                }
            }).create().show();
    }

    /**
     * Passes the loader's own list references. setItems rebuilds the rows and skips any list that
     * is null or empty, such as the merchant list when no shop is selected.
     */
    void refreshList() {
        adapter.setItems(dataLoader.getAuditList(), dataLoader.getHotspots(), dataLoader.getMerchantList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the label changes when permission is missing. The tag set by the caller is kept, so a
     * tap still goes through the permission request and then the stored action.
     */
    private void refreshActionPermission() {
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            actionButton.setText("去授予权限");
        }
    }

    /**
     * When the SSID fails WkWifiUtils validation, the name shows the permission prompt and the
     * address is hidden; handleActionClick looks for that exact prompt. The 20dp top padding
     * differs from the 30dp used by the nearby states.
     */
    void showConnectedWifi(WifiInfo wifiInfo) {
        hintText.setText("已连接热点");
        String rawSSID = wifiInfo.getSSID();
        if (WkWifiUtils.isValidSSID(rawSSID)) {
            // The platform reports the SSID in double quotes, so "\"Home\"" is shown as Home.
            nameText.setText(rawSSID != null ? WkWifiUtils.removeDoubleQuotes(rawSSID) : "");
            ssidText.setText(wifiInfo.getBSSID());
            ssidText.setVisibility(View.VISIBLE);
        } else {
            nameText.setText("获取WiFi信息需要授予位置权限");
            ssidText.setVisibility(View.INVISIBLE);
        }
        nameText.setPadding(0, AppUtils.dip2px(activity, 20.0F), 0, 0);
    }

    void showOwnedState() {
        // Reloads only when the header moves into the owned state from another state. Repeated
        // connection checks while the user stays on an owned hotspot do not fetch again, and
        // reloadAsync only refreshes the list, so it does not trigger this again.
        if (!descText.getText().equals("属于我")) {
            dataLoader.reloadAsync();
        }
        descText.setTextColor(ContextCompat.getColor(activity, R.color.blue));
        descText.setText("属于我");
        actionButton.setText("安全检测");
        actionButton.setBackgroundResource(R.drawable.blue_round_backgroud);
        // handleAction receives this code on the next tap of the button.
        actionButton.setTag(ACTION_SCAN_CUR);
        refreshActionPermission();
    }

    void showOtherUserState() {
        descText.setText("属于别的用户");
        descText.setTextColor(ContextCompat.getColor(activity, R.color.text_gray2));
        actionButton.setText("这是我的热点");
        actionButton.setBackgroundResource(R.drawable.gray_round_backgroud);
        actionButton.setTag(ACTION_FIND_SENDER);
        refreshActionPermission();
    }

    void showNoSharerState() {
        descText.setText("无人分享");
        descText.setTextColor(ContextCompat.getColor(activity, R.color.text_green));
        actionButton.setText("分享该热点");
        actionButton.setBackgroundResource(R.drawable.green_round_backgroud);
        actionButton.setTag(ACTION_SHARE_CURRENT);
        refreshActionPermission();
    }

    void showNotSharableState() {
        descText.setText("不可分享");
        descText.setTextColor(ContextCompat.getColor(activity, R.color.text_gray2));
        actionButton.setText("热点不可分享");
        actionButton.setBackgroundResource(R.drawable.gray_round_backgroud);
        actionButton.setTag(ACTION_NOT_SHARABLE);
        refreshActionPermission();
    }

    /**
     * Example: 12 scan results, 9 of them secured, show 12 nearby hotspots of which 9 are
     * shareable. Tag 0 sends a tap to the nearby-share branch of handleAction.
     */
    void showNearbyCount(int apCount, int sharableCount) {
        nameText.setPadding(0, AppUtils.dip2px(activity, 30.0F), 0, 0);
        hintText.setText("附近的热点");
        nameText.setText("附近有" + apCount + "个热点");
        ssidText.setVisibility(View.GONE);
        descText.setTextColor(ContextCompat.getColor(activity, R.color.text_gray2));
        descText.setText("其中" + sharableCount + "个热点可分享");
        actionButton.setText("分享周边热点");
        actionButton.setBackgroundResource(R.drawable.green_round_backgroud);
        actionButton.setTag(0);
        refreshActionPermission();
    }

    /**
     * Used when the scan returns null or an empty list. The button still carries tag 0, so a tap
     * opens nearby sharing.
     */
    void showNoNearbyState() {
        nameText.setPadding(0, AppUtils.dip2px(activity, 30.0F), 0, 0);
        hintText.setText("附近的热点");
        nameText.setText("没找到附近的热点");
        ssidText.setVisibility(View.GONE);
        descText.setTextColor(ContextCompat.getColor(activity, R.color.text_gray2));
        descText.setText("请点击右侧查找周边热点");
        actionButton.setText("查找周边热点");
        actionButton.setBackgroundResource(R.drawable.green_round_backgroud);
        actionButton.setTag(0);
        refreshActionPermission();
    }

    @Override
    protected void onPause() {
        // Updates the header and the add button's visibility from the current connection as the
        // page leaves.
        dataLoader.checkConnection();
    }

    @Override
    public void onResume() {
        AnalyticsAgent.getInstance().onEvent("apManageOpen");
        // Cached data is loaded synchronously and shown on the next handler turn; reloadAsync then
        // fetches from the network and refreshes the list again. The header shows the current
        // connection, so the action button has its tag before any click.
        dataLoader.loadData();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
        dataLoader.reloadAsync();
        // The default icon is set before checkConnection because checkConnection may load a saved
        // hotspot's logo at once. Resetting the icon afterwards would overwrite that logo.
        currentWifiIcon.setImageResource(R.drawable.icon_wifi);
        dataLoader.checkConnection();
    }

    /**
     * The position is forwarded but not used for removal; the confirm button starts a background
     * delete of this hotspot, and the cancel button does nothing.
     */
    void confirmDelete(final int position, final TWifiInfo wifiInfo) {
        new AlertDialog.Builder(activity)
            .setTitle("是否删除此热点")
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsAgent.getInstance().onEvent("apDeleteClick");
                    dataLoader.deleteHotspot(position, wifiInfo);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
    }


    /**
     * Row binder stored as each row view's tag. hasNext is true when the next entry has the same
     * type, which lets item rows draw a divider only between rows of the same section.
     */
    interface ItemBinder<T> {
        void bind(T data, boolean hasNext);
        View getView();
    }

    /**
     * Binds a section title; the divider flag is ignored because separators have no divider view.
     */
    static class SectionHeaderHolder implements ItemBinder<String> {
        View itemView;
        TextView titleText;

        static SectionHeaderHolder create(View view) {
            SectionHeaderHolder holder = new SectionHeaderHolder();
            holder.itemView = view;
            holder.titleText = (TextView) view.findViewById(R.id.listitem_section_separator);
            return holder;
        }


        @Override
        public View getView() {
            return itemView;
        }

        @Override
        public void bind(String data, boolean hasNext) {
            titleText.setText(data);
        }
    }

    /**
     * Holds the views of the shared row layout that all three item types inflate. Subclasses
     * decide what the name, SSID and third text line show.
     */
    static abstract class ItemViewHolder<T> implements ItemBinder<T> {

        View itemView;

        TextView nameText;
        TextView ssidText;
        TextView macText;
        ImageView iconView;
        View dividerView;

        public ItemViewHolder(View view) {
            itemView = view;
            nameText = (TextView) view.findViewById(R.id.txt_listitem_selfhotwifi_name);
            ssidText = (TextView) view.findViewById(R.id.txt_listitem_selfhotwifi_ssid);
            macText = (TextView) view.findViewById(R.id.txt_listitem_selfhotwifi_mac);
            iconView = (ImageView) view.findViewById(R.id.img_listitem_selfhotwifi_head);
            dividerView = view.findViewById(R.id.line_selfhotwifi_divider);
        }

        @Override
        public View getView() {
            return itemView;
        }
    }

    /**
     * Shows the nickname, or a placeholder when it is empty, together with the SSID and the mac
     * address.
     */
    static class HotspotHolder extends ItemViewHolder<TWifiInfo> {

        public HotspotHolder(View view) {
            super(view);
        }

        @Override
        public void bind(TWifiInfo data, boolean hasNext) {
            if (TextUtils.isEmpty(data.nickName)) {
                nameText.setText("未命名热点");
            } else {
                nameText.setText(data.nickName);
            }
            ssidText.setText(data.ssid);
            macText.setText(data.mac);
            dividerView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            // The default icon is set when there is no logo because a recycled row may still show
            // the previous hotspot's logo.
            if (!TextUtils.isEmpty(data.logo)) {
                ImageLoader.getInstance().displayImage(data.logo, iconView);
            } else {
                iconView.setImageResource(R.drawable.icon_wifi);
            }
        }
    }

    static class AuditItemHolder extends ItemViewHolder<ApRecord> {

        /**
         * Indexed by status minus 1, so the statuses 1 to 5 each map to one label; statuses 1 and
         * 3 share a label.
         */
        String[] statusLabels = new String[]{"等待审核", "等待补充信息", "等待审核", "审核通过", "审核不通过"};

        public AuditItemHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ApRecord data, boolean hasNext) {
            if (TextUtils.isEmpty(data.name)) {
                nameText.setText("未命名热点");
            } else {
                nameText.setText(data.name);
            }
            ssidText.setText(data.ssid);
            macText.setText(statusText(data.status));
            dividerView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            iconView.setImageResource(R.drawable.icon_wifi);
        }

        /**
         * Example: status 4 gives index 3, the approved label. Status 0, a negative status or 6
         * falls outside 1..5 and gives index 1, the label for waiting on more information.
         */
        private String statusText(int status) {
            if (status < 1 || status > statusLabels.length) {
                return statusLabels[1];
            } else {
                return statusLabels[status - 1];
            }
        }
    }

    static class MerchantHotspotHolder extends ItemViewHolder<GroupRecord> {
        public MerchantHotspotHolder(View view) {
            super(view);
        }

        @Override
        public void bind(GroupRecord data, boolean hasNext) {
            if (TextUtils.isEmpty(data.name)) {
                nameText.setText("未命名热点");
            } else {
                nameText.setText(data.name);
            }
            ssidText.setText(data.ssid);
            // The mac line is hidden. A recycled view of this type is reused only for merchant
            // rows, so no other row type inherits the hidden state.
            macText.setVisibility(View.GONE);
            dividerView.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            iconView.setImageResource(R.drawable.icon_wifi);
        }
    }

    /**
     * Flattens the audit, personal and merchant lists into typed rows. The type constants double
     * as ListView view types and must stay within 0..3 to match getViewTypeCount.
     */
    static class HotspotListAdapter extends BaseAdapter {

        public static final int TYPE_AUDIT_ITEM = 0;
        static final int TYPE_HOTSPOT = 1;
        static final int TYPE_MERCHANT_HOTSPOT = 2;
        static final int TYPE_SEPARATOR = 3;

        private List<ListEntry> entries = new ArrayList<>();
        private List<TWifiInfo> hotspots = Collections.EMPTY_LIST;

        private Context context;

        public HotspotListAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Rebuilds the rows in a fixed order: audit, personal, then merchant. Each non-empty list
         * gets a separator row first. Example: 1 audit record, 2 hotspots and a null merchant list
         * give 5 rows (separator, audit, separator, hotspot, hotspot).
         */
        public void setItems(List<ApRecord> auditList, List<TWifiInfo> hotspotList, List<GroupRecord> merchantlist) {
            entries.clear();

            if ((auditList != null) && (!auditList.isEmpty())) {
                entries.add(new ListEntry(TYPE_SEPARATOR, "审核列表"));
                for (ApRecord record : auditList) {
                    entries.add(new ListEntry(TYPE_AUDIT_ITEM, record));
                }
            }

            if ((hotspotList != null) && (!hotspotList.isEmpty())) {
                entries.add(new ListEntry(TYPE_SEPARATOR, "我的热点(个人)"));
                for (TWifiInfo wifiInfo : hotspotList) {
                    entries.add(new ListEntry(TYPE_HOTSPOT, wifiInfo));
                }
            }

            if ((merchantlist != null) && (!merchantlist.isEmpty())) {
                entries.add(new ListEntry(TYPE_SEPARATOR, "我的热点(商户)"));
                for (GroupRecord groupRecord : merchantlist) {
                    entries.add(new ListEntry(TYPE_MERCHANT_HOTSPOT, groupRecord));
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled separators do not highlight and send no item clicks.
            return entries.get(position).type != TYPE_SEPARATOR;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values returned by getItemViewType, which are the
            // four TYPE constants 0 to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return entries.get(position).type;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView only recycles a view into a position of the same view type, so the holder read
         * from the tag always matches the entry's type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemBinder holder;
            if (convertView != null) {
                holder = (ItemBinder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                holder = createViewHolder(getItemViewType(position), parent, inflater);
            }
            ListEntry entry = entries.get(position);
            // The divider is hidden for the last row and before a separator. Example: in rows
            // (hotspot, hotspot, separator), the first row gets a divider and the second does not.
            ListEntry nextEntry = (position + 1) >= entries.size() ? null : entries.get(position + 1);
            holder.bind(entry.item, isSameType(entry, nextEntry));
            return holder.getView();
        }

        private boolean isSameType(ListEntry entry, ListEntry nextEntry) {
            if (nextEntry == null) {
                return false;
            } else {
                return entry.type == nextEntry.type;
            }
        }

        /**
         * Every new row view stores its holder as its tag, which is where getView reads it back on
         * reuse. Any type that is not one of the three item types gets the separator layout.
         */
        private ItemBinder createViewHolder(int viewType, ViewGroup parent, LayoutInflater inflater) {
            ItemBinder holder;
            if (viewType == TYPE_HOTSPOT) {
                View view = inflater.inflate(R.layout.listitem_selfhotwifi_list2, null);
                holder = new HotspotHolder(view);
                view.setTag(holder);
            } else if (viewType == TYPE_AUDIT_ITEM) {
                View view = inflater.inflate(R.layout.listitem_selfhotwifi_list2, null);
                holder = new AuditItemHolder(view);
                view.setTag(holder);
            } else if (viewType == TYPE_MERCHANT_HOTSPOT) {
                View view = inflater.inflate(R.layout.listitem_selfhotwifi_list2, null);
                holder = new MerchantHotspotHolder(view);
                view.setTag(holder);
            } else {
                View view = inflater.inflate(R.layout.listitem_separator, null);
                holder = SectionHeaderHolder.create(view);
                view.setTag(holder);
            }
            return holder;
        }
    }

    /**
     * type is one of the adapter's TYPE constants, and item matches it: a String title for a
     * separator, an ApRecord, a TWifiInfo or a GroupRecord.
     */
    static class ListEntry<T> {
        public int type;
        public T item;

        public ListEntry() {
        }

        public ListEntry(int type, T item) {
            this.type = type;
            this.item = item;
        }
    }

    /**
     * Holds the list data shared by the page and the adapter. The Handler is created when the page
     * is constructed, so its posts run on the constructing thread's looper; refreshList and header
     * updates go through it.
     */
    static class WifiDataLoader {
        public boolean loaded;
        private List<TWifiInfo> hotspots = new ArrayList<>();
        private List<ApRecord> auditList = new ArrayList<>();
        private List<GroupRecord> merchantList = new ArrayList<>();
        private Handler handler = new Handler();
        private WifiManagerPage page;
        private Context context;

        public WifiDataLoader(WifiManagerPage wifiManagerPage) {
            page = wifiManagerPage;
            context = page.activity;
        }

        /**
         * Replaces the audit and hotspot lists with their cached copies and marks the data as
         * loaded. It is called on the calling thread from onResume, and again from the background
         * thread in reloadAsync.
         */
        public void loadData() {

            auditList = DataInterface.getInstance(context).getCachedAuditingStat();
            hotspots = DataInterface.getInstance(context).loadCachedWifiInfo();
            TInitConfig config = (TInitConfig) ConfigurationManager.getInstance(context).getConfigObject("init");
            loaded = true;
        }

        /**
         * On a background thread, fetches the user's own hotspots and the audit status from the
         * network, then the shop's hotspot list. It then reloads the cached lists and posts
         * refreshList so that the adapter changes on the handler's thread.
         */
        public void reloadAsync() {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    //fetch your own hotspots
                    DataInterface.getInstance(context).fetchSelfWifiInfo();
                    DataInterface.getInstance(context).getAuditingStatFromNet();

                    // A shop id of 0, or no current shop, means there is no merchant section; the
                    // list becomes null and setItems leaves it out.
                    int shopid = 0;
                    ShopInfo info = CategoryCache.getCurrentShop();
                    if(info != null) {
                        shopid = info.getShopId();
                    }
                    if (shopid != 0) {
                        TaskState taskState = DataInterface.getInstance(context).queryShopWifiList(shopid);
                        if ((taskState != null) && taskState.isSuccess()) {
                            merchantList = (List<GroupRecord>) taskState.payload;
                        } else {
                            merchantList = null;
                        }
                    } else {
                        merchantList = null;
                    }

                    loadData();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            page.refreshList();
                        }
                    });
                }
            });
        }

        /**
         * Deletes on a background thread and posts the result back. Only a successful delete
         * changes the local list, rechecks the connection and refreshes the rows; a failed delete
         * only shows a toast.
         */
        public void deleteHotspot(final int position, final TWifiInfo info) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final boolean deleted = DataInterface.getInstance(context).deleteWifiInfo(info);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deleted) {
                                ToastUtils.showToast(context, "成功删除热点");
                                // The connection is rechecked after removal because the deleted
                                // hotspot may be the connected one, which moves the header out of
                                // the owned state.
                                removeByBssid(info.mac);
                                checkConnection();
                                page.refreshList();
                            } else {
                                ToastUtils.showToast(context, "删除热点失败");
                            }
                        }
                    });
                }
            });
        }

        /**
         * Removes only the first entry whose bssid matches, ignoring case; with no match the list
         * is left unchanged.
         */
        private void removeByBssid(String bssid) {
            int index = -1;
            for (int i = 0; i < hotspots.size(); i++) {
                if (bssid.equalsIgnoreCase(hotspots.get(i).bssid)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                hotspots.remove(index);
            }
        }

        /**
         * 检查当前连接的wifi的owner，显示owner信息
         */
        public void checkConnection() {
            // Decides the header in three ways. An open network, found as security 0, is not
            // shareable. A match in the saved hotspots is owned and is decided locally. Otherwise
            // a background owner query decides.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (AppUtils.isWifiConnected(context)) {
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                //open network, not sharable
                if (getSecurityType(connectionInfo) == 0) {
                    updateHeader(true, ACTION_NOT_SHARABLE);
                } else {
                    TWifiInfo savedHotspot = findSavedHotspot(connectionInfo);
                    if (savedHotspot != null) {
                        page.loadHeaderIcon(savedHotspot.logo);
                        updateHeader(true, ACTION_SCAN_CUR);
                    } else {
                        //not among own hotspots, query the owner
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                ApOwnerRecord apRecord = new ApOwnerRecord();
                                apRecord.bssid = connectionInfo.getBSSID();
                                apRecord.ssid = WkWifiUtils.removeDoubleQuotes(connectionInfo.getSSID());
                                // The first value of the owner query is parsed as a code: 0 owned,
                                // 1 another user's, 2 unshared, 3 not shareable. Any other value
                                // leaves the header as it was.
                                String owner = DataInterface.getInstance(context).querySingleWifiOwner(apRecord).get(0);
                                switch (Integer.parseInt(owner)) {
                                    //self hotspot
                                    case 0:
                                        // Each header update is posted because updateHeader
                                        // changes views, and this code is running on a background
                                        // thread.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateHeader(true, ACTION_SCAN_CUR);
                                            }
                                        });
                                        break;
                                    //other's hotspot
                                    case 1:
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateHeader(true, ACTION_FIND_SENDER);
                                            }
                                        });
                                        break;
                                    //no share
                                    case 2:
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateHeader(true, ACTION_SHARE_CURRENT);
                                            }
                                        });
                                        break;
                                    //not sharable
                                    case 3:
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateHeader(true, ACTION_NOT_SHARABLE);
                                            }
                                        });
                                        break;
                                }

                                // The logo is looked up separately from the owner, so the icon can
                                // change even when the owner code matched no case.
                                final TWifiInfo wifiInfo = DataInterface.getInstance(context).getWifiInfo(apRecord.ssid, apRecord.bssid);
                                if (wifiInfo != null && !wifiInfo.logo.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            page.loadHeaderIcon(wifiInfo.logo);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                // The add button is shown whenever Wi-Fi is connected, even while the owner query
                // is still pending.
                page.showAddButton();
            } else {
                // When disconnected, updateHeader ignores the action code and shows the nearby
                // scan summary instead.
                updateHeader(false, ACTION_SHARE_CURRENT);
                page.hideAddButton();
            }
        }

        /**
         * When connected, writes the network name and then the ownership state for the code, with
         * unknown codes treated as not shareable. When disconnected, summarises the latest scan
         * results.
         */
        void updateHeader(boolean connected, int type) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (connected) {
                WifiInfo currentWifi = wifiManager.getConnectionInfo();
                page.showConnectedWifi(currentWifi);

                //show owner
                if (type == ACTION_NOT_SHARABLE) { //热点不可分享
                    page.showNotSharableState();
                } else if (type == ACTION_SCAN_CUR) {  //所属的热点是我的,安全检测
                    page.showOwnedState();
                } else if (type == ACTION_FIND_SENDER) {
                    page.showOtherUserState();
                } else if (type == ACTION_SHARE_CURRENT) {
                    page.showNoSharerState();
                } else {
                    page.showNotSharableState();
                }
            } else {
                int sharableCount = 0;
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null && scanResults.size() > 0) {

                    for (ScanResult result : scanResults) {
                        // Every result with a non-zero security type counts as shareable. Example:
                        // 5 results with 2 open networks give a count of 3.
                        if (WkAccessPoint.getSecurity(result.capabilities) != 0) {
                            sharableCount++;
                        }
                    }
                    int apCount = scanResults.size();
                    page.showNearbyCount(apCount, sharableCount);
                } else {
                    page.showNoNearbyState();
                }
            }
        }

        /**
         * The configured network must match both the unquoted SSID and the network id. With no
         * match the result is 0, which checkConnection treats as an open network.
         */
        private int getSecurityType(WifiInfo wifiInfo) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                String ssid = wifiConfiguration.SSID;
                ssid = ssid.replace("\"", "");
                if (wifiInfo.getSSID().replace("\"", "").equals(ssid)
                    && wifiInfo.getNetworkId() == wifiConfiguration.networkId) {
                    return WkWifiUtils.getSecurity(wifiConfiguration);
                }
            }
            return 0;
        }

        /**
         * A hotspot matches when its ssid equals the unquoted SSID and its mac equals the
         * connected BSSID, both ignoring case. An empty list returns null at once.
         */
        private TWifiInfo findSavedHotspot(WifiInfo connectionInfo) {
            if (hotspots.size() == 0) {
                return null;
            } else {
                String ssid = connectionInfo.getSSID().replace("\"", "");
                String bssid = connectionInfo.getBSSID();
                for (TWifiInfo info : hotspots) {
                    if (info.ssid.equalsIgnoreCase(ssid) && info.mac.equalsIgnoreCase(bssid)) {
                        return info;
                    }
                }
                return null;
            }
        }


        /**
         * 处理点击事件
         */
        public void handleAction(int type) {
            // When loaded, dispatches on the code stored in the header button. The share and
            // follow-up branches build a TWifiInfo from the live connection and the local Wi-Fi
            // config for its SSID.
            if (loaded) {
                if (type == ACTION_SHARE_CURRENT) { //分享当前
                    AnalyticsAgent.getInstance().onEvent("apConquerSingleClick");

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    WifiConfiguration wifiConfig = WkWifiUtils.getLocalWifiConfig(context, WkWifiUtils.removeDoubleQuotes(connectionInfo.getSSID()));
                    TWifiInfo tWifiInfo = new TWifiInfo();
                    tWifiInfo.ssid = WkWifiUtils.removeDoubleQuotes(connectionInfo.getSSID());
                    tWifiInfo.bssid = connectionInfo.getBSSID();
                    tWifiInfo.rssi = connectionInfo.getRssi();
                    tWifiInfo.security = WkWifiUtils.getSecurity(wifiConfig);
                    page.openShareWifi(tWifiInfo, true, false);
                } else if (type == ACTION_SCAN_CUR) { //安全检测
                    AnalyticsAgent.getInstance().onEvent("apManageSecurityClick");
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    TWifiInfo savedHotspot = findSavedHotspot(connectionInfo);
                    // A security scan needs a saved hotspot. A network marked owned only by the
                    // remote query, but missing from the local list, does nothing here.
                    if (savedHotspot == null) {
                        return;
                    }
                    page.openSecurityScan(savedHotspot);
                } else if (type == ACTION_FIND_SENDER) { //这是我的热点
                    AnalyticsAgent.getInstance().onEvent("apManageFindClick");
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    WifiConfiguration wifiConfig = WkWifiUtils.getLocalWifiConfig(context, WkWifiUtils.removeDoubleQuotes(connectionInfo.getSSID()));
                    TWifiInfo tWifiInfo = new TWifiInfo();
                    tWifiInfo.ssid = WkWifiUtils.removeDoubleQuotes(connectionInfo.getSSID());
                    tWifiInfo.bssid = connectionInfo.getBSSID();
                    tWifiInfo.rssi = connectionInfo.getRssi();
                    tWifiInfo.security = WkWifiUtils.getSecurity(wifiConfig);
                    page.showFollowUpDialog(tWifiInfo);
                } else if (type == ACTION_NOT_SHARABLE) { //不可分享
                    ToastUtils.showToast(context, "热点不可分享");
                } else { //分享周边热点
                    AnalyticsAgent.getInstance().onEvent("apConquerListClick");
                    page.openShareWifi(null, false, false);
                }
            } else if (type != ACTION_SCAN_CUR) {
                page.showWifiKeyDialog();
            }
        }

        public List<TWifiInfo> getHotspots() {
            return hotspots;
        }

        public List<ApRecord> getAuditList() {
            return auditList;
        }

        public List<GroupRecord> getMerchantList() {
            return merchantList;
        }
    }

    // Launch the installed app, otherwise open its download page
    private void openWifiMaster() {
        if (AppInstallChecker.isAppInstalled(activity, "com.snda.wifilocating")) {
            AppUtils.launchApp(activity, "com.snda.wifilocating");
        } else {
            Uri uri = Uri.parse("http://download.example/android/index.html?client");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }


    /**
     * Tells the user that ownership requires logging in and sharing in another app. The positive
     * button calls openWifiMaster, and cancel only closes the dialog.
     */
    void showWifiKeyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("只有在WiFi万能钥匙中使用相同手机号登录并分享热点才能成为热点主哦!");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("打开WiFi万能钥匙", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiMaster();
            }
        });
        builder.create().show();
    }
}
