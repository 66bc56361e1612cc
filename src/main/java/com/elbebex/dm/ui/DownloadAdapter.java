package com.elbebex.dm.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbebex.core.download.DownloadManager;
import com.elbebex.dm.R;
import com.elbebex.dm.cache.ImageLoader;
import com.elbebex.dm.model.CompItem;
import com.elbebex.dm.model.TaskItem;
import com.elbebex.dm.utils.WkListView;

/**
 * The download list's two groups: the tasks not done yet (group 0, rows from TaskFragmentAdapter with
 * pause and resume) and the completed ones (group 1, in the order of their cursor), each row with its
 * edit-mode check box. The cursors follow the download store, so both groups change with it.
 */
public class DownloadAdapter extends BaseExpandableListAdapter {

    public interface ItemSelectListener {
        void onItemSelectionChanged(long id, boolean checked);

        boolean isItemSelected(long id);
    }

    /** the views of one row; a completed row has no button, progress or status */
    public static class ViewHold {
        public CheckBox mBox;
        public Button mDown;
        public ImageView mLogo;
        public TextView mName;
        public TextView mSize;
        public TextView mStatus;
        public TextView mDMStatus;
        public ProgressBar mProBar;

        public ViewHold(View row) {
            mBox = (CheckBox) row.findViewById(R.id.dm_cb_item);
            mDown = (Button) row.findViewById(R.id.dm_item_down);
            mLogo = (ImageView) row.findViewById(R.id.dm_item_logo);
            mName = (TextView) row.findViewById(R.id.dm_item_name);
            mSize = (TextView) row.findViewById(R.id.dm_item_size);
            mStatus = (TextView) row.findViewById(R.id.dm_item_status);
            mDMStatus = (TextView) row.findViewById(R.id.dm_item_dm_status);
            mProBar = (ProgressBar) row.findViewById(R.id.dm_item_progress);
        }
    }

    private final Context mContext;
    private final Cursor mSuccess;
    private final TaskFragmentAdapter mTaskAdapter;
    private final ItemSelectListener mCompListener;
    private boolean mShowCheckBox;

    public DownloadAdapter(Context context, Cursor running, Cursor success, WkListView listView,
            DownloadManager manager, ItemSelectListener taskListener, ItemSelectListener compListener) {
        mContext = context;
        mSuccess = success;
        mCompListener = compListener;
        // the running cursor is requeried by its CursorAdapter, the completed one here
        mTaskAdapter = new TaskFragmentAdapter(context, running, manager, listView, taskListener);
        success.registerContentObserver(new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mSuccess.requery();
            }
        });
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };
        running.registerDataSetObserver(observer);
        success.registerDataSetObserver(observer);
    }

    public void showCheckBox(boolean show) {
        mShowCheckBox = show;
        mTaskAdapter.setCheckBox(show);
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? mTaskAdapter.getCount() : mSuccess.getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildId(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return mTaskAdapter.getItemId(childPosition);
        }
        return mSuccess.moveToPosition(childPosition) ? mSuccess.getLong(mSuccess.getColumnIndexOrThrow("_id")) : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.dm_down_list_group_head, parent, false);
        ((TextView) view.findViewById(R.id.dm_group_title)).setText(mContext.getString(groupPosition == 0
                ? R.string.download_running_group : R.string.download_completed_group,
                getChildrenCount(groupPosition)));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (groupPosition == 0) {
            TaskItem row = (TaskItem) mTaskAdapter.getView(childPosition,
                    convertView instanceof TaskItem ? convertView : null, parent);
            row.setSelectListener(mTaskAdapter.getListener());
            return row;
        }
        CompItem row = convertView instanceof CompItem ? (CompItem) convertView
                : (CompItem) LayoutInflater.from(mContext).inflate(R.layout.dm_down_comp_adapter, parent, false);
        ViewHold holder = (ViewHold) row.getTag();
        if (holder == null) {
            holder = new ViewHold(row);
            row.setTag(holder);
        }
        mSuccess.moveToPosition(childPosition);
        long id = mSuccess.getLong(mSuccess.getColumnIndexOrThrow("_id"));
        String title = mSuccess.getString(mSuccess.getColumnIndexOrThrow("title"));
        String icon = mSuccess.getString(mSuccess.getColumnIndexOrThrow("icon"));
        row.setDownloadId(id);
        row.setSelectListener(mCompListener);
        holder.mBox.setVisibility(mShowCheckBox ? View.VISIBLE : View.GONE);
        holder.mBox.setChecked(mCompListener.isItemSelected(id));
        if (icon != null && icon.length() > 0) {
            ImageLoader.getInstance(mContext).displayImage(icon, holder.mLogo, false);
        } else {
            holder.mLogo.setImageResource(R.drawable.dm_file_default_icon);
        }
        holder.mName.setText(title == null || title.length() == 0 ? "downloadfile" : title);
        holder.mSize.setText(Formatter.formatFileSize(mContext,
                mSuccess.getLong(mSuccess.getColumnIndexOrThrow("total_size"))));
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
