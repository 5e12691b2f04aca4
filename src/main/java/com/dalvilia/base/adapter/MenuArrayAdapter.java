/*
 * Builds a menu list from three parallel lists, filled in call order with a label, an action
 * string and a row type for each row. Plain rows show their label, while separator and social rows
 * have an empty label and action and only inflate their own layout. Callers read the tapped row's
 * action by position through getRowAction.
 */
package com.dalvilia.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu rows: labelled rows with their actions, separator lines and the social buttons row
 */
public class MenuArrayAdapter extends BaseAdapter {

    private static final int ROW = 0;
    private static final int LINE = 1;
    private static final int SOCIAL = 2;
    /**
     * Indexed by the type constants, so ROW, LINE and SOCIAL must stay 0, 1 and 2 in this order.
     * getViewTypeCount returns the array's length.
     */
    private static final int[] LAYOUTS = {R.layout.lv_child, R.layout.menu_line, R.layout.menu_social};

    private final Context context;
    private final List<String> labels = new ArrayList<String>();
    private final List<String> actions = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();

    public MenuArrayAdapter(Context context) {
        this.context = context;
    }

    public void addRow(String label, String action) {
        add(label, action, ROW);
    }

    public void addSeperator() {
        add("", "", LINE);
    }

    public void addSocial() {
        add("", "", SOCIAL);
    }

    /**
     * The three lists grow together, so one position always addresses the same row in each of
     * them.
     */
    private void add(String label, String action, int type) {
        labels.add(label);
        actions.add(action);
        types.add(type);
    }

    public String getRowAction(int position) {
        return actions.get(position);
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView works because getItemViewType makes the list hand back only a view
        // of the same type.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LAYOUTS[types.get(position)], parent, false);
        // Only plain rows have text to set; separator and social rows are shown as inflated.
        if (types.get(position) == ROW) {
            ((TextView) row).setText(labels.get(position));
        }
        return row;
    }
}
