/*
 * Binds download rows from a cursor to TaskItem views, each holding a DownloadAdapter.ViewHold in
 * its tag. Column indexes are looked up once in the constructor. Each bind reads the row the base
 * CursorAdapter has moved mCursor to, fills in title, icon, size and progress, and sets the action
 * button by status. Edit mode, set through setCheckBox, swaps that button for a checkbox whose
 * state comes from the shared select listener. Button clicks pause or resume through the
 * DownloadManager, throttled to one per second across all rows.
 */
package com.elbebex.dm.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.elbebex.core.download.DownloadManager;
import com.elbebex.dm.R;
import com.elbebex.dm.cache.ImageLoader;
import com.elbebex.dm.model.TaskItem;
import com.elbebex.dm.utils.WkListView;

public class TaskFragmentAdapter extends CursorAdapter {

    /**
     * Read on each bind, so a change only shows once rows are rebound.
     */
    private boolean mShowCheckBox;
    private DownloadAdapter.ItemSelectListener mSelectListener;
    /**
     * Both broadcast intents are reused for every row; each bind overwrites the download id extra
     * before sending.
     */
    private final Intent mResumeIntent = new Intent("android.intent.action.DOWNLOAD_RESUME");
    private final Intent mPauseIntent = new Intent("android.intent.action.DOWNLOAD_PAUSE");
    private Cursor mCursor;
    /**
     * Column indexes are resolved once; getColumnIndexOrThrow throws if the cursor lacks any of
     * these six columns.
     */
    private final int mIdColumnId;
    private final int mIconId;
    private final int mTitleColumnId;
    private final int mStatusColumnId;
    private final int mTotalBytesColumnId;
    private final int mCurrentBytesColumnId;

    private DownloadManager mManager;
    private Context mContext;

    /**
     * Time of the last accepted pause or resume click, shared by every row. Starting at 0 lets the
     * first click through.
     */
    private long mLastOperatedTime = 0;

    public TaskFragmentAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        mCursor = cursor;

        mIdColumnId = mCursor.getColumnIndexOrThrow("_id");
        mIconId = mCursor.getColumnIndexOrThrow("icon");
        mTitleColumnId = mCursor.getColumnIndexOrThrow("title");
        mStatusColumnId = mCursor.getColumnIndexOrThrow("status");
        mTotalBytesColumnId = mCursor.getColumnIndexOrThrow(
                "total_size");
        mCurrentBytesColumnId = mCursor.getColumnIndexOrThrow(
                "bytes_so_far");
    }

    public void setCheckBox(boolean show) {
        mShowCheckBox = show;
    }

    /**
     * Throttle for the action button. Example: with the last click accepted at 4500 ms, a click at
     * 5000 ms gives 500, which is not over 1000, so it is dropped. A click at 5600 ms gives 1100,
     * passes and becomes the new mark.
     */
    private boolean checkIfExecutable() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - mLastOperatedTime) > 1000l) {
            mLastOperatedTime = currentTime;
            return true;
        }
        return false;
    }

    public TaskFragmentAdapter(Context context, Cursor c, DownloadManager manager, WkListView listView,
            DownloadAdapter.ItemSelectListener listener) {
        this(context, c);
        mManager = manager;
        mSelectListener = listener;
    }

    public DownloadAdapter.ItemSelectListener getListener() {
        return mSelectListener;
    }

    /**
     * The layout root must be a TaskItem, or the cast throws.
     */
    public View newView() {
        TaskItem item = (TaskItem) LayoutInflater.from(mContext).inflate(
                R.layout.dm_down_task_adapter, null);
        item.setTag(new DownloadAdapter.ViewHold(item));
        return item;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newView();
    }

    public void bindView(View convertView) {
        final DownloadAdapter.ViewHold holder = (DownloadAdapter.ViewHold) convertView.getTag();
        // Views without a holder tag are left untouched.
        if (holder == null) {
            return;
        }
        // Edit mode shows the checkbox in place of the action button.
        if (mShowCheckBox) {
            holder.mBox.setVisibility(View.VISIBLE);
            holder.mDown.setVisibility(View.GONE);
        } else {
            holder.mBox.setVisibility(View.GONE);
            holder.mDown.setVisibility(View.VISIBLE);
        }

        final long downloadId = mCursor.getLong(mIdColumnId);
        holder.mBox.setChecked(mSelectListener.isItemSelected(downloadId));

        ((TaskItem) convertView).setDownloadId(downloadId);
        final int status = mCursor.getInt(mStatusColumnId);

        long totalBytes = mCursor.getLong(mTotalBytesColumnId);

        // Progress uses the raw total, so a non-positive size yields 0 percent before the total is
        // clamped for display.
        int progress = getProgressValue(totalBytes,
                mCursor.getLong(mCurrentBytesColumnId));
        String title = mCursor.getString(mTitleColumnId);
        String icon = mCursor.getString(mIconId);

        if (totalBytes <= 0) {
            totalBytes = 0;
        }

        if (title == null || title.length() == 0) {
            title = "downloadfile";
        }

        // Rows with an icon URL load it through ImageLoader; other rows get the default file icon.
        if (icon != null && icon.length() > 0) {
            ImageLoader.getInstance(mContext).displayImage(icon, holder.mLogo, false);
        } else {
            holder.mLogo.setImageResource(R.drawable.dm_file_default_icon);
        }
        holder.mName.setText(title);
        holder.mSize.setVisibility(View.VISIBLE);
        holder.mSize.setText(Formatter.formatFileSize(mContext, totalBytes));
        holder.mStatus.setVisibility(View.VISIBLE);
        holder.mStatus.setText(progress + "%");
        holder.mProBar.setProgress(progress);
        // status 2: running, 4: paused, 16: failed
        if (status == 2
                && totalBytes != 0) {
            holder.mDown.setText(R.string.download_pause_file);
            holder.mDown.setTextColor(Color.parseColor("#999999"));
            holder.mDown.setBackgroundResource(R.drawable.dm_button_pause_bg);
            holder.mDMStatus.setVisibility(View.GONE);
            holder.mDMStatus.setText("");
            // A running row with a known size sends the resume broadcast with its id, limited to
            // this app's package, on every bind.
            mResumeIntent.putExtra("extra_download_id", downloadId);
            mResumeIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(mResumeIntent);
        } else if (status == 4 ||
                status == 16) {
            holder.mDown.setText(R.string.download_continu_file);
            holder.mDown.setTextColor(Color.parseColor("#0285f0"));
            holder.mDown.setBackgroundResource(R.drawable.dm_button_resume_bg);
            holder.mDMStatus.setVisibility(View.VISIBLE);
            // A failed row hides size and percent and shows the failure text instead.
            if (status == 16) {
                holder.mSize.setVisibility(View.GONE);
                holder.mStatus.setVisibility(View.GONE);
                holder.mDMStatus.setText(R.string.download_failed);
            } else {
                holder.mDMStatus.setText(R.string.download_paused_file);
            }
            // Paused and failed rows send the pause broadcast the same way.
            mPauseIntent.putExtra("extra_download_id", downloadId);
            mPauseIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(mPauseIntent);
        } else {
            // Any other status, including a running row whose total is still 0, is shown as
            // waiting and sends nothing.
            holder.mDMStatus.setVisibility(View.VISIBLE);
            holder.mDMStatus.setText(R.string.download_waited_file);
        }

        // Each click flips the row's state with the label, so until the row is rebound the next
        // click takes the other branch.
        final int[] state = {status};
        holder.mDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // status 2: running, 1: pending
                if (state[0] == 2
                        || state[0] == 1) {
                    // Both branches pass through the shared one-second throttle, so a quick second
                    // click is ignored, even on another row.
                    if (!checkIfExecutable()) {
                        return;
                    }
                    mManager.pauseDownload(downloadId);
                    // Pausing marks the row paused locally, so the next click resumes.
                    state[0] = 4;
                    holder.mDown.setText(R.string.download_continu_file);
                    holder.mDown.setTextColor(Color.parseColor("#0285f0"));
                    holder.mDown.setBackgroundResource(R.drawable.dm_button_resume_bg);
                } else {
                    if (!checkIfExecutable()) {
                        return;
                    }
                    // Any state other than pending or running, such as paused or failed, resumes.
                    mManager.resumeDownload(downloadId);
                    // Marked pending, so a following click pauses again.
                    state[0] = 1;
                    holder.mDown.setText(R.string.download_pause_file);
                    holder.mDown.setTextColor(Color.parseColor("#999999"));
                    holder.mDown.setBackgroundResource(R.drawable.dm_button_pause_bg);
                }
            }
        });
        
    }

    /**
     * Framework entry point. It binds from mCursor rather than the cursor passed in.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindView(view);
    }

    /**
     * Percent as an int, by integer division. Example: 2,500 of 10,000 bytes gives 250,000 /
     * 10,000 = 25. A total of 0 or less gives 0 instead of dividing.
     */
    private int getProgressValue(long totalBytes, long currentBytes) {
        int progress = 0;
        if (totalBytes <= 0) {
            progress = 0;
        } else {
            progress = (int) ((currentBytes * 100) / totalBytes);
        }
        return progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

}
