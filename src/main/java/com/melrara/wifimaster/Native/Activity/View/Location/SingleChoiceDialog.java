/*
 * Shows a modal single-choice list of label/value pairs, with the entry whose label matches a
 * given string preselected. Each call to show builds a new AlertDialog and adapter. The listener
 * receives the clicked position, which getItem maps back to its pair while that adapter is
 * current. dismiss closes the last dialog shown.
 */
package com.melrara.wifimaster.Native.Activity.View.Location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.bluefay.util.DeviceUtils;

import java.util.List;

public class SingleChoiceDialog {

    private AlertDialog dialog;
    private Context context;
    private PairListAdapter adapter;

    public SingleChoiceDialog(Context context) {
        this.context = context;
    }

    public void show(List<Pair<String, String>> items,
                     String selected,
                     DialogInterface.OnClickListener listener) {
        // A null or empty list shows nothing and keeps the previous dialog and adapter.
        if (items == null || items.isEmpty()) {
            return;
        }
        int size = items.size();
        // Falls back to the first entry when no label matches. TextUtils.equals also matches a
        // null label to a null selected value.
        int selectedIndex = 0;
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(items.get(i).first, selected)) {
                selectedIndex = i;
                break;
            }
        }

        adapter = new PairListAdapter(items);
        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, selectedIndex, listener)
                .create();
        // The list view exists once create has run, so its divider and scrollbar are styled here,
        // before the dialog is shown.
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(0xfff6f6f6));
        listView.setDividerHeight(1);
        listView.setVerticalScrollBarEnabled(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns null before the first show.
     */
    public Pair<String, String> getItem(int index) {
        return adapter != null ? adapter.getPair(index) : null;
    }

    private static class PairListAdapter extends BaseAdapter {
        private List<Pair<String, String>> pairs;

        public PairListAdapter(List<Pair<String, String>> pairs) {
            this.pairs = pairs;
        }

        @Override
        public int getCount() {
            return pairs == null ? 0 : pairs.size();
        }

        @Override
        public Object getItem(int i) {
            return getPair(i);
        }

        @Override
        public long getItemId(int i) {
            // Items have no stable ids.
            return -1;
        }

        public Pair<String, String> getPair(int i) {
            return pairs == null ? null : pairs.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CheckedTextView itemView;
            // Colour, gravity and the 40dp minimum height are set only when a view is inflated,
            // because recycled views already carry them.
            if (view == null) {
                Context context = viewGroup.getContext();
                view = LayoutInflater.from(context).inflate(
                        android.R.layout.simple_spinner_dropdown_item, null);
                itemView = (CheckedTextView) view;
                itemView.setTextColor(0xff222333);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setMinHeight(DeviceUtils.dpToPx(context, 40.0f));
            } else {
                itemView = (CheckedTextView) view;
            }
            // Only the label is shown; callers get the value in second through getItem.
            itemView.setText(getPair(i).first);
            return view;
        }
    }
}
