/*
 * Wraps a List of items for list views and leaves view creation to subclasses, which inflate their
 * layouts through inflateView.
 */
package com.melrara.wifimaster.Hybrid.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {
    
    private Context context;
    
    private LayoutInflater inflater;
    
    private List<T> items;

    public ItemListAdapter(Context context, List<T> items) {
        super();
        this.context = context;
        // A null list becomes an empty ArrayList so getCount returns 0 instead of failing; a
        // non-null list is kept by reference, not copied.
        this.items = items == null ? 
                new ArrayList<T>() : items;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return getItemCount();
    }
    
    public int getItemCount() {
        return items != null ? items.size(): 0;
    }
    
    /**
     * Does not call notifyDataSetChanged, so the view does not refresh until the caller triggers
     * it.
     */
    public void setItems(List<T> items) {
        this.items = items == null ? 
                new ArrayList<T>() : items;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public Context getContext() {
        return context;
    }
    
    public LayoutInflater getInflater() {
        return inflater;
    }
    
    public View inflateView(int resId) {
        // With a null parent, the layout params declared on the layout's root are not applied.
        return getInflater().inflate(resId, null);
    }
}
