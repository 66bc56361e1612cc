/*
 * Feeds a ListView with address search results followed by an optional trailing row that shows a
 * load-more state. Callers replace the points with setPoint or setPoints and the row state with
 * setLoadState. These only mark the flattened items list stale, and it is rebuilt from the points
 * plus the load row on the next notifyDataSetChanged. Drawing the load row while it is in START
 * fires the LoadListener once, which is how the next page gets requested. The selected index is
 * shared between getView, which shows the marker on that row, and getSelectedPoint.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.R;

import java.util.ArrayList;
import java.util.List;

public class AddressListAdapter extends BaseAdapter {
    /**
     * Called from getView, so it runs on the UI thread while the list is laid out.
     */
    public interface LoadListener {
        void onLoadMore();
    }

    private static final int TYPE_POI = 0;
    private static final int TYPE_LOAD = 1;
    /**
     * START means the next page should be requested when the row is drawn, LOADING stops further
     * requests, and ERROR shows the failure text.
     */
    public enum LoadState {
        START,
        LOADING,
        ERROR,
    }

    /**
     * A single mutable instance is kept across rebuilds so getView can move its state forward in
     * place.
     */
    private static class LoadItem {
        public LoadState state;
    }

    private LayoutInflater inflater;

    /**
     * Holds every point in order, then the LoadItem last when it has a state. It stays null until
     * the first rebuild.
     */
    private List<Object> items;
    private List<TMapPoint> points;
    private LoadItem loadItem;
    private LoadListener loadListener;


    // false once points or load state changed and items must be rebuilt
    private boolean itemsUpToDate = true;
    /**
     * -1 means nothing is selected. Both point setters reset it because old positions no longer
     * match the new list.
     */
    private int selectedIndex = -1;

    @Override
    public int getCount() {
        return items == null || items.isEmpty() ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, including the -1 passed by getSelectedPoint, give null instead
        // of throwing.
        return items == null || items.isEmpty() || position < 0 || position >= items.size()
                ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Two types make ListView hand back only a convertView of the same type, so the cached
     * ViewHolder always has the fields the branch below uses.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item from an out-of-range position is classed as the load row.
        return getItem(position) instanceof TMapPoint ? TYPE_POI : TYPE_LOAD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        ViewHolder vh;
        int type = getItemViewType(position);
        // Only newly inflated views look up their children; recycled ones reuse the holder stored
        // in the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            switch (type) {
                case TYPE_POI:
                    convertView = inflater.inflate(R.layout.list_address_result_item, null);
                    vh.signView = convertView.findViewById(R.id.location_sign);
                    vh.titleView = (TextView) convertView.findViewById(R.id.title);
                    vh.addressView = (TextView) convertView.findViewById(R.id.address);
                    break;
                case TYPE_LOAD:
                    convertView = inflater.inflate(R.layout.list_address_load_item, null);
                    vh.loadTextView = (TextView) convertView.findViewById(R.id.loadText);
                    break;
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case TYPE_POI:
                TMapPoint point = (TMapPoint) getItem(position);
                vh.titleView.setText(point.name);
                vh.addressView.setText(point.province);
                // INVISIBLE keeps the marker's space, so the row layout does not shift between
                // selected and unselected rows.
                if (position == selectedIndex) {
                    vh.signView.setVisibility(View.VISIBLE);
                } else {
                    vh.signView.setVisibility(View.INVISIBLE);
                }
                break;
            case TYPE_LOAD:
                LoadItem loadItem = (LoadItem) getItem(position);
                // Moving to LOADING before calling the listener means later redraws of this row,
                // for example while scrolling, do not request the same page again.
                if (loadItem.state == LoadState.START) {
                    loadItem.state = LoadState.LOADING;
                    if (loadListener != null) {
                        loadListener.onLoadMore();
                    }
                    vh.loadTextView.setText("加载中…");
                } else if (loadItem.state == LoadState.LOADING) {
                    vh.loadTextView.setText("加载中…");
                } else {
                    vh.loadTextView.setText("加载失败，点击重试");
                }
                break;
        }

        return convertView;
    }

    /**
     * Replaces the list with a single point. Like setPoints, it does not refresh the view, so the
     * caller must call notifyDataSetChanged afterwards.
     */
    public void setPoint(TMapPoint point) {
        if (points == null) {
            points = new ArrayList<>();
        } else {
            points.clear();
        }
        points.add(point);
        selectedIndex = -1;
        itemsUpToDate = false;
    }

    public void setPoints(List<TMapPoint> points) {
        if (this.points == null) {
            this.points = new ArrayList<>();
        } else {
            this.points.clear();
        }
        // The entries are copied, so later changes to the caller's list do not reach the adapter.
        // A null argument throws from addAll.
        this.points.addAll(points);
        selectedIndex = -1;
        itemsUpToDate = false;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected or when the index points at the load row.
     */
    public TMapPoint getSelectedPoint() {
        Object obj = getItem(selectedIndex);
        return obj instanceof TMapPoint ? (TMapPoint) obj : null;
    }

    /**
     * A null state removes the load row at the next rebuild, because only a LoadItem with a state
     * is appended.
     */
    public void setLoadState(LoadState state) {
        if (loadItem == null) {
            loadItem = new LoadItem();
        }
        loadItem.state = state;
        itemsUpToDate = false;
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt only when a setter has marked them stale. A plain refresh, such as
        // the one from setSelectedIndex, keeps the current rows.
        if (!itemsUpToDate) {
            itemsUpToDate = true;
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            if (points != null && !points.isEmpty()) {
                items.addAll(points);
            }
            if (loadItem != null && loadItem.state != null) {
                items.add(loadItem);
            }
        }
        super.notifyDataSetChanged();
    }

    private final static class ViewHolder {
        private View signView;
        private TextView titleView;
        private TextView addressView;
        private TextView loadTextView;
    }
}
