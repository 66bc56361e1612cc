/*
 * Shows downloads in two expandable groups, running and completed, and lets the user select and
 * delete them. Each group is backed by a DownloadManager cursor opened in onCreate and closed in
 * onDestroy. The top-bar menu item toggles an edit mode that shows a selection footer and a
 * checkbox on each row. The row listeners, the select-all checkbox and the delete dialog all read
 * and write the shared mSelectedIds set. A tap on a completed row outside edit mode opens its file
 * in a viewer. onCreate must run before onCreateView, because init hands both cursors to the
 * adapter.
 */
package com.elbebex.dm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Toast;

import bluefay.app.Fragment;

import com.bluefay.widget.ActionTopBarView;
import com.elbebex.core.download.DownloadManager;
import com.elbebex.dm.R;
import com.elbebex.dm.task.DownloadService;
import com.elbebex.dm.utils.WkListView;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DownloadFragment extends Fragment {

    private DownloadAdapter mAdapter;
    private WkListView mListView;
    /**
     * Rows with running status. Opened once in onCreate, handed to the adapter in init and closed
     * in onDestroy.
     */
    private Cursor mRunning;
    /**
     * Completed rows. The child click handler indexes this cursor directly by child position.
     */
    private Cursor mSuccess;
    private CheckBox mCheckBox;
    private Button mDeselect;
    private ViewGroup mSelectionMenuView;
    /**
     * When false, the next select-all checkbox change is swallowed and the flag is reset. It is
     * set just before the box is unchecked from code, so that uncheck keeps the current selection
     * instead of clearing it.
     */
    private boolean mMenuSelect = true;
    /**
     * Download ids chosen in edit mode, from both groups. Both row listeners, the select-all box
     * and the delete dialog all act on this one set.
     */
    private Set<Long> mSelectedIds =
            new HashSet<Long>();
    /**
     * One query object is reused for both status filters. Each getter sets the filter immediately
     * before running its own query.
     */
    private DownloadManager.Query mBaseQuery;
    private DownloadManager mDownloadManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.download_file_manager);

        ActionTopBarView topBarView = getActionTopBar();
        if (topBarView != null) {
            topBarView.b(1);
            topBarView.a(8);
        }
        // Starts with the edit item. onOptionsItemSelected and the delete dialog rebuild this
        // panel to swap between edit and cancel.
        createPanel(Fragment.WINDOWS_PANEL_ACTION_TOP_BAR, initMenu(true));
    }

    /**
     * Builds the one-item top-bar menu. Item id 1 is what onOptionsItemSelected reacts to, and
     * only its title changes between edit and cancel.
     */
    private Menu initMenu(boolean showEdit) {
        Menu menu = new MenuBuilder(mContext);
        if (showEdit) {
            menu.add(100, 1, 0, R.string.download_edit_list);
        } else {
            menu.add(100, 1, 0, R.string.download_cancel_list);
        }
        return menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // Edit mode only opens or closes when at least one download exists in either group;
            // otherwise the tap changes nothing here.
            if ((mRunning.getCount() !=0 || mSuccess.getCount() !=0)) {
                boolean isShowing = (mSelectionMenuView.getVisibility() == View.VISIBLE);
                // Footer visibility serves as the edit-mode flag. Hidden means enter edit mode
                // with the cancel label; visible means leave it with the edit label.
                if (!isShowing) {
                    createPanel(Fragment.WINDOWS_PANEL_ACTION_TOP_BAR, initMenu(false));
                    mSelectionMenuView.setVisibility(View.VISIBLE);
                    mSelectionMenuView.startAnimation(AnimationUtils.loadAnimation(mContext,
                            R.anim.dm_footer_appear));
                    mAdapter.showCheckBox(true);
                } else {
                    createPanel(Fragment.WINDOWS_PANEL_ACTION_TOP_BAR, initMenu(true));
                    mSelectionMenuView.setVisibility(View.GONE);
                    mSelectionMenuView.startAnimation(AnimationUtils.loadAnimation(mContext,
                            R.anim.dm_footer_disappear));
                    mAdapter.showCheckBox(false);
                }
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the download service, then opens both cursors here so they exist when
        // onCreateView builds the adapter.
        mContext.startService(new Intent(mContext, DownloadService.class));
        mDownloadManager = new DownloadManager(mContext);
        mBaseQuery = new DownloadManager.Query()
                .setOnlyIncludeVisibleInDownloadsUi(true);
        // Each call sets the shared query's status filter just before running it, so both cursors
        // come from the same query object.
        getRunning();
        getSuccess();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The two cursors from onCreate live as long as the fragment.
        mRunning.close();
        mSuccess.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return init(inflater);
    }

    private View init(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.dm_down_list, null);
        mSelectionMenuView = (ViewGroup) v.findViewById(R.id.load_selection_menu);
        mCheckBox = (CheckBox) v.findViewById(R.id.load_checkbox_select);
        mCheckBox.setOnCheckedChangeListener(mChangeListener);
        mDeselect = (Button) v.findViewById(R.id.load_deselect_all);
        mDeselect.setOnClickListener(mClickListener);
        mListView = (WkListView) v.findViewById(R.id.explistview);
        mListView.setHeaderView(inflater.inflate(R.layout.dm_down_list_group_head,
                mListView, false));
        // The adapter receives the cursors opened in onCreate and one select listener per group;
        // both listeners write to mSelectedIds.
        mAdapter = new DownloadAdapter(mContext, mRunning,
                mSuccess,mListView,mDownloadManager,
                mTaskSelectListener, mCompSelectListener);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(mChildClickListener);
        // Both groups start expanded: 0 for running and 1 for completed.
        mListView.expandGroup(0);
        mListView.expandGroup(1);
        return v;
    }

    private void getRunning() {
        mBaseQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        mRunning = mDownloadManager.query(mBaseQuery);
    }

    private void getSuccess() {
        mBaseQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESS);
        mSuccess = mDownloadManager.query(mBaseQuery);
    }

    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Swallows one change made from code, as in checkedChangeAll or the delete dialog; see
            // mMenuSelect.
            if (!mMenuSelect) {
                mMenuSelect = true;
                return;
            }
            // Select all rebuilds the set from every row of both cursors, walking each cursor from
            // first to last. An uncheck by the user empties the set.
            if (isChecked) {
                mSelectedIds.clear();
                mRunning.moveToFirst();
                while (!mRunning.isAfterLast()) {
                    long id = mRunning.getLong(mRunning.getColumnIndexOrThrow(
                            "_id"));
                    mSelectedIds.add(id);
                    mRunning.moveToNext();
                }
                mSuccess.moveToFirst();
                while (!mSuccess.isAfterLast()) {
                    long id = mSuccess.getLong(mSuccess.getColumnIndexOrThrow(
                            "_id"));
                    mSelectedIds.add(id);
                    mSuccess.moveToNext();
                }
            } else {
                mSelectedIds.clear();
            }
            ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The delete button ignores taps while nothing is selected, so the dialog only appears
            // with at least one id to remove.
            if (mSelectedIds.size() == 0) {
                return;
            }
            showDeleteDialog();
        }
    };

    /**
     * Keeps the select-all box in step with the selection after a single row changes. Example: 3
     * running and 2 completed rows give 5. Selecting the fifth id checks the box. Unchecking one
     * row then leaves 4 of 5, so the box is unchecked with mMenuSelect false, and the listener
     * keeps those 4 ids instead of clearing them.
     */
    private void checkedChangeAll() {
        int size = mRunning.getCount() + mSuccess.getCount();
        if (mSelectedIds.size() == size) {
            if(!mCheckBox.isChecked()) {
                // Checking from code runs the listener normally, and it rebuilds the set from both
                // cursors.
                mCheckBox.setChecked(true);
            }
        } else {
            if(mCheckBox.isChecked()) {
                mMenuSelect = false;
                mCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Selection callbacks for the running group. The completed group's listener below does the
     * same on the same set, and each change re-syncs the select-all box.
     */
    private DownloadAdapter.ItemSelectListener mTaskSelectListener = new DownloadAdapter.ItemSelectListener() {

        @Override
        public void onItemSelectionChanged(long id, boolean checked) {

            if (checked) {
                mSelectedIds.add(id);
            } else {
                mSelectedIds.remove(id);
            }
            checkedChangeAll();
        }

        @Override
        public boolean isItemSelected(long id) {
            return mSelectedIds.contains(id);
        }
    };

    /**
     * Same handling for the completed group.
     */
    private DownloadAdapter.ItemSelectListener mCompSelectListener = new DownloadAdapter.ItemSelectListener() {

        @Override
        public void onItemSelectionChanged(long id, boolean checked) {
            if (checked) {
                mSelectedIds.add(id);
            } else {
                mSelectedIds.remove(id);
            }
            checkedChangeAll();
        }

        @Override
        public boolean isItemSelected(long id) {
            return mSelectedIds.contains(id);
        }
    };

    private android.widget.ExpandableListView.OnChildClickListener mChildClickListener
     = new android.widget.ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            // A hidden footer means edit mode is off; in edit mode, taps do not open files.
            boolean isHidden = mSelectionMenuView.getVisibility() == View.GONE;
            // Only completed rows (group 1) open. The child position indexes mSuccess directly.
            if (groupPosition == 1  && isHidden){
                mSuccess.moveToPosition(childPosition);
                openCurrentDownload(mSuccess);
            }
            // Returning false leaves the click unconsumed.
            return false;
        }
    };

    /**
     * Opens the download at the cursor's current row, so the caller must position the cursor
     * first.
     */
    private void openCurrentDownload(Cursor cursor) {
        try {
            String uriString = cursor.getString(
                    cursor.getColumnIndexOrThrow("local_uri"));
            Uri path = Uri.parse(uriString);
            String m = path.getPath();
            // The file path comes from the local URI. A missing file shows a toast and its record
            // is removed from the manager. An existing file is first opened and closed read-only,
            // so an unreadable URI throws into the catch and no viewer is launched.
            if (!(new File(m)).exists()) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.download_apk_file_notfound),
                        Toast.LENGTH_LONG).show();
                mDownloadManager.remove(cursor.getLong(cursor
                        .getColumnIndexOrThrow("_id")));
            } else {
                // just open ordinary file
                mContext.getContentResolver()
                        .openFileDescriptor(path, "r").close();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer is chosen by the stored media type. The read grant lets it open the
                // URI, and the new-task flag lets the start work from a non-Activity context.
                intent.setDataAndType(path, cursor.getString(cursor
                        .getColumnIndexOrThrow("media_type")));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as a missing column or no activity to handle the intent, is only
            // logged.
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting. Cancel just dismisses, leaving the selection and edit
     * mode unchanged.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.download_dialog_warm_prompt);
        builder.setView(LayoutInflater.from(mContext).inflate(R.layout.dm_down_dialog_message, null));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // Every selected id is removed from the manager and the selection cleared, then edit
                // mode closes the same way cancel does.
                Iterator<Long> it = mSelectedIds.iterator();
                while (it.hasNext()) {
                    mDownloadManager.remove(it.next());
                }
                mSelectedIds.clear();
                // Setting mMenuSelect first makes the listener skip this uncheck; the set is
                // already empty.
                if (mCheckBox.isChecked()) {
                    mMenuSelect = false;
                    mCheckBox.setChecked(false);
                }
                createPanel(Fragment.WINDOWS_PANEL_ACTION_TOP_BAR, initMenu(true));
                mSelectionMenuView.setVisibility(View.GONE);
                mAdapter.showCheckBox(false);
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
