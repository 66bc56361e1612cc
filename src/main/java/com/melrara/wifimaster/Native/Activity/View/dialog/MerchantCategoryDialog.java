/*
 * Shows a two-level category picker: a left list of top-level BrandCategory items and a right list
 * with the children of the one picked on the left, reporting the chosen child to an
 * OnCategorySelectedListener. onStart takes the category list from memory, then from
 * CategoryCache. If both are empty, it shows a spinner while loadCategories fetches the list on a
 * background thread and posts the result back to the UI thread. showLoading, showLoadFailed and
 * showCategories switch between the loading, failed and list views. Selection lives in two fields:
 * showWithSelection presets them, item clicks update them and the adapters use them for
 * highlighting; dismiss clears the loaded list but not the selection.
 */
package com.melrara.wifimaster.Native.Activity.View.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrara.wifimaster.Base.CategoryCache;
import com.melrara.wifimaster.Hybrid.ui.adapter.ItemListAdapter;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.List;

public class MerchantCategoryDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View loadingView;
    private View loadingSpinner;
    private View loadFailedView;
    private View reloadButton;
    private View closeButton;

    private View categoryGroup;
    private ListView categoryList1;
    private ListView categoryList2;

    private CategoryAdapter categoryAdapter1;
    private CategoryAdapter categoryAdapter2;

    /**
     * The top-level list in use. It is set by onStart or by the background load and set to null on
     * dismiss, so each showing looks it up again.
     */
    private List<BrandCategory> categories;
    /**
     * The current first-level and second-level picks. The second may be null, in which case no
     * right-hand row is marked.
     */
    private BrandCategory selectedCategory1;
    private BrandCategory selectedCategory2;

    private OnCategorySelectedListener listener;

    public interface OnCategorySelectedListener {
        void onCategorySelected(BrandCategory category);
    }

    public MerchantCategoryDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_merchant_category);

        loadingView = findViewById(R.id.categoryLoading);
        loadingSpinner = loadingView.findViewById(R.id.loading);
        loadFailedView = loadingView.findViewById(R.id.loadingFailed);
        reloadButton = loadingView.findViewById(R.id.reload);

        categoryGroup = findViewById(R.id.categoryListGroup);

        reloadButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_select_merchant_category);
        closeButton.setOnClickListener(this);

        categoryList1 = (ListView) categoryGroup.findViewById(R.id.category1);
        categoryList1.setOnItemClickListener(this);
        categoryList2 = (ListView) categoryGroup.findViewById(R.id.category2);
        categoryList2.setOnItemClickListener(this);

        categoryAdapter1 = new CategoryAdapter(1, getContext(), null);
        categoryAdapter2 = new CategoryAdapter(2, getContext(), null);
        categoryList1.setAdapter(categoryAdapter1);
        categoryList2.setAdapter(categoryAdapter2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // There are two checks because the cache may also be empty; the network load starts only
        // when both give nothing.
        if (categories == null || categories.isEmpty()) {
            categories = CategoryCache.getMerchantCategories();
        }
        if (categories == null || categories.isEmpty()) {
            showLoading();
            loadCategories();
        } else {
            showCategories();
        }
    }

    private void loadCategories() {
        // Runs the fetch off the UI thread. The result is assigned even when it is null or empty,
        // and showCategories then turns that into the failed view with its reload button.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // 加载数据
                List<BrandCategory> loaded = DataInterface.getInstance(getContext()).getServiceList();
                // Only a non-empty result is cached, so a failed fetch here does not overwrite an
                // earlier cache entry.
                if (loaded != null && !loaded.isEmpty()) {
                    // 保存缓存
                    CategoryCache.setMerchantCategories(loaded);
                }
                categories = loaded;
                // Posting through a view runs showCategories on the UI thread, which the
                // visibility and adapter changes need.
                closeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        showCategories();
                    }
                });
            }
        });
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadFailedView.setVisibility(View.GONE);
        categoryGroup.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        loadingView.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.GONE);
        loadFailedView.setVisibility(View.VISIBLE);
        categoryGroup.setVisibility(View.GONE);
    }

    private void showCategories() {
        if (categories == null || categories.isEmpty()) {
            showLoadFailed();
        } else {
            // With no preset selection, the first top-level category is chosen, so the right list
            // shows that category's children once data is present.
            if (selectedCategory1 == null) {
                selectedCategory1 = categories.get(0);
            }
            categoryAdapter1.setItems(categories);
            categoryAdapter1.setSelected(selectedCategory1);
            categoryAdapter2.setItems(selectedCategory1.getChildren());
            categoryAdapter2.setSelected(selectedCategory2);

            // Both lists are redrawn so that the highlight and the right-hand items match the
            // selection fields.
            categoryAdapter1.notifyDataSetChanged();
            categoryAdapter2.notifyDataSetChanged();

            loadingView.setVisibility(View.GONE);
            categoryGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.close_select_merchant_category) {
            dismiss();

        } else if (i == R.id.reload) {
            // Reload runs the same background load, and its outcome reaches the screen through
            // showCategories.
            loadCategories();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A left-hand click clears the second-level pick, since it belonged to the old parent, and
        // refills the right list with the new parent's children. The dialog stays open.
        if (adapterView == categoryList1) {
            selectedCategory1 = categoryAdapter1.getItem(position);
            selectedCategory2 = null;
            categoryAdapter1.setSelected(selectedCategory1);
            categoryAdapter2.setItems(selectedCategory1.getChildren());
            categoryAdapter2.setSelected(selectedCategory2);
            categoryAdapter1.notifyDataSetChanged();
            categoryAdapter2.notifyDataSetChanged();

        } else if (adapterView == categoryList2) {
            // Only a right-hand click closes the dialog, and the listener receives only the child
            // category.
            selectedCategory2 = categoryAdapter2.getItem(position);
            categoryAdapter2.setSelected(selectedCategory2);
            categoryAdapter2.notifyDataSetChanged();
            dismiss();
            if (listener != null) {
                listener.onCategorySelected(selectedCategory2);
            }
        }
    }

    /**
     * Draws rows for one list level. Level 1 marks the selected row with a sign, a different text
     * colour and its own background; level 2 gives every row the same background and marks the
     * selection only by sign and text colour. Selection is matched by categoryId rather than
     * object identity, so a category object from an earlier list still marks the matching row.
     */
    private static class CategoryAdapter extends ItemListAdapter<BrandCategory> {

        private int level;
        private BrandCategory selected;

        public CategoryAdapter(int level, Context context, List<BrandCategory> items) {
            super(context, items);
            this.level = level;
        }

        public void setSelected(BrandCategory category) {
            this.selected = category;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder = null;
            // New views are inflated from the layout for this level and given a fixed height of 44
            // dp converted to pixels. Recycled views reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new CategoryViewHolder();
                if (level == 1) {
                    convertView = inflateView(R.layout.listitem_merchant_category_1);
                } else if (level == 2){
                    convertView = inflateView(R.layout.listitem_merchant_category_2);
                }
                holder.itemView = convertView;
                holder.nameText = (TextView) convertView.findViewById(R.id.categoryName);
                holder.selectSign = (ImageView) convertView.findViewById(R.id.categorySelectSign);
                convertView.setTag(holder);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AppUtils.dip2px(getContext(), 44.0F)
                ));
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            BrandCategory category = getItem(position);
            // A null item returns the view unchanged, keeping whatever a recycled row last showed.
            if (category == null) return convertView;

            holder.nameText.setText(category.getCategoryName());
            if (level == 1) {
                if (selected != null && TextUtils.equals(category.getCategoryId(), selected.getCategoryId())) {
                    holder.nameText.setTextColor(0xFF0285F0);
                    holder.selectSign.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundColor(0xFFFFFFFF);
                } else {
                    holder.nameText.setTextColor(0xFF222333);
                    holder.selectSign.setVisibility(View.GONE);
                    holder.itemView.setBackgroundColor(0xFFF9F9F9);
                }

            } else if (level == 2) {
                holder.itemView.setBackgroundColor(0xFFFFFFFF);
                if (selected != null && TextUtils.equals(category.getCategoryId(), selected.getCategoryId())) {
                    holder.nameText.setTextColor(0xFF0285F0);
                    holder.selectSign.setVisibility(View.VISIBLE);
                } else {
                    holder.nameText.setTextColor(0xFF222333);
                    holder.selectSign.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    private static class CategoryViewHolder {
        private View itemView;
        private TextView nameText;
        private ImageView selectSign;
    }

    /**
     * Presets the selection before showing. If only a child is given, its parent becomes the
     * first-level pick, so the right list opens on that child's siblings. A call made while the
     * dialog is already showing is ignored.
     */
    public void showWithSelection(BrandCategory selected1, BrandCategory selected2) {
        if (isShowing()) {
            return;
        }
        selectedCategory1 = selected1;
        selectedCategory2 = selected2;
        if (selectedCategory2 != null && selectedCategory1 == null) {
            selectedCategory1 = selectedCategory2.getParent();
        }
        super.show();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable ignored) {

        } finally {
            // This runs even when the platform dismiss throws. Clearing the list makes the next
            // onStart read the cache or load again.
            categoryAdapter1.setItems(null);
            categoryAdapter2.setItems(null);
            categories = null;
        }
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }
}
