/*
 * Adds a case-insensitive substring filter to ArrayAdapter. getCount and getItem read shownItems,
 * which starts as the full list and is replaced by each filter result. Filtering always scans
 * allItems, so both narrowing and widening the typed text work from the complete list.
 */
package com.dalvilia.base.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose filter keeps the items that contain the typed text, ignoring case
 */
public class SearchArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> allItems;
    private List<T> shownItems;
    private Filter filter;

    public SearchArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        allItems = objects;
        shownItems = objects;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public Filter getFilter() {
        // One Filter is created on first use and then reused for each new constraint.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null or empty constraint keeps every item, because every string contains
                    // the empty string. Typing "ford" keeps "Ford Focus".
                    String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                    List<T> kept = new ArrayList<T>();
                    for (T item : allItems) {
                        if (item.toString().toLowerCase().contains(typed)) {
                            kept.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter delivers publishResults on the UI thread, so the shown list changes
                    // there and the redraw follows it.
                    shownItems = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
