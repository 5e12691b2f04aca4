/*
 * Backs an ExpandableListView with group names and, for each name, a list of child strings,
 * drawing groups and children alike as TextViews from the same row layout. When a group opens,
 * onGroupExpanded collapses every other group through the list view passed in, so at most one
 * stays open. The constructor keeps the caller's list and map themselves rather than copies of
 * them.
 */
package com.dalvilia.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalvilia.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups of names with their children, keeping one group open at a time
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> groups;
    private final HashMap<String, ArrayList<String>> children;
    private final ExpandableListView listView;

    public ExpandableListAdapter(Context context, List<String> groups,
                                 HashMap<String, ArrayList<String>> children, ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.listView = listView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);

        // The loop visits every position except the one just opened, so expanding group 2 of 4
        // collapses groups 0, 1 and 3.
        for (int i = 0; i < groups.size(); i++) {
            if (i != groupPosition) {
                listView.collapseGroup(i);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group name must have an entry in children; otherwise the lookup returns null and
        // the size call throws.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
        // surviving changes to the data.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return textView(getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return textView(getChild(groupPosition, childPosition), convertView, parent);
    }

    private View textView(Object text, View convertView, ViewGroup parent) {
        // Groups and children share the lv_child layout, whose root must be a TextView for this
        // cast. Because of this, a recycled group row can serve as a child row and the reverse.
        TextView tv = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.lv_child, parent, false));
        tv.setText(text.toString());
        return tv;
    }
}
