/*
 * Lists search results, with an optional load row at the end driven by loadState. appendPoints
 * sets START when more pages exist. Binding that row switches START to LOADING and calls loadMore
 * once. loadFailed turns the row into a retry, and tapping the retry sets START again and rebinds
 * the row, which asks again. setPoints and appendPoints do not notify, so callers must notify the
 * adapter after them.
 */
package com.melrara.wifimaster.Native.Activity.View.Location.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrara.wifimaster.Native.Struct.TMapPoint;
import com.melrara.wifimaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The shops found, with the keyword marked in their names, followed by a load row while more
 * pages may follow. Binding that row asks for the next page; after a failure it shows a retry that
 * asks again when tapped.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public interface OnLoadMoreListener {
        void loadMore();
    }

    private static final int TYPE_SHOP = 0;
    private static final int TYPE_LOAD = 1;
    /**
     * What getItem returns for the load row, which has no TMapPoint.
     */
    private static final Object LOAD_ROW = new Object();

    /**
     * NONE means no load row. START means the row is shown and its next bind requests a page.
     * LOADING means a request is out and binds only show text. ERROR means the row shows the
     * retry.
     */
    private enum LoadState {
        NONE, START, LOADING, ERROR
    }

    private final List<TMapPoint> points = new ArrayList<>();
    private LoadState loadState = LoadState.NONE;
    private String keyword;
    private OnItemClickListener onItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }

    public void clearData() {
        points.clear();
        loadState = LoadState.NONE;
        notifyDataSetChanged();
    }

    public void setPoints(List<TMapPoint> points, boolean hasMore) {
        this.points.clear();
        appendPoints(points, hasMore);
    }

    public void appendPoints(List<TMapPoint> points, boolean hasMore) {
        if (points != null) {
            this.points.addAll(points);
        }
        // false removes the load row from getItemCount; true arms the next page request.
        loadState = hasMore ? LoadState.START : LoadState.NONE;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void loadFailed() {
        loadState = LoadState.ERROR;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Example: with 20 points, position 20 is the load row.
        return position < points.size() ? points.get(position) : LOAD_ROW;
    }

    @Override
    public int getItemCount() {
        // Example: 20 points in START give 21 rows; 20 points in NONE give 20.
        return points.size() + (loadState == LoadState.NONE ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position < points.size() ? TYPE_SHOP : TYPE_LOAD;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = viewType == TYPE_SHOP ? R.layout.list_address_result_item : R.layout.list_address_load_item;
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        if (getItemViewType(position) == TYPE_SHOP) {
            TMapPoint point = points.get(position);
            // INVISIBLE hides the sign but keeps its space, so the names stay aligned.
            holder.signView.setVisibility(View.INVISIBLE);
            holder.titleView.setText(markKeyword(point.name));
            holder.addressView.setText(point.province);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The position is read when the row is tapped, because the position it was
                        // bound at may be out of date by then.
                        onItemClickListener.onItemClick(holder.getAdapterPosition(), v);
                    }
                }
            });
        } else if (loadState == LoadState.ERROR) {
            holder.loadTextView.setText("加载失败，点击重试");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back to START and rebound, so the loading branch below sends the request
                    // again.
                    loadState = LoadState.START;
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        } else {
            holder.loadTextView.setText("加载中…");
            // Removes a retry listener left from an earlier error bind, because holders are
            // reused.
            holder.itemView.setOnClickListener(null);
            if (loadState == LoadState.START) {
                // Switched before calling loadMore, so binding this row again while the page loads
                // sends no second request.
                loadState = LoadState.LOADING;
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.loadMore();
                }
            }
        }
    }

    private CharSequence markKeyword(String name) {
        // Null names, an empty keyword or no match return the name unchanged. Otherwise only the
        // first occurrence is colored.
        if (name == null || TextUtils.isEmpty(keyword) || !name.contains(keyword)) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        int start = name.indexOf(keyword);
        // Exclusive bounds keep text inserted at either edge outside the colored span.
        text.setSpan(new ForegroundColorSpan(0xff1e88e5), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    static class Holder extends RecyclerView.ViewHolder {
        View signView;
        TextView titleView;
        TextView addressView;
        TextView loadTextView;

        Holder(View itemView) {
            super(itemView);
            signView = itemView.findViewById(R.id.location_sign);
            titleView = (TextView) itemView.findViewById(R.id.title);
            addressView = (TextView) itemView.findViewById(R.id.address);
            loadTextView = (TextView) itemView.findViewById(R.id.loadText);
        }
    }
}
