/*
 * Shows formulary categories as bold group headers and each category's dressings as checkbox rows.
 * The children of a group are found by looking its header string up in the map. Each click on a
 * box adds or removes its (group, child) position pair in checkedItems. getChildView reads that
 * set back when it binds a row, so a recycled row shows the right state. Callers read the
 * selection through getCheckedItems and map the positions back onto the lists they passed in.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Formulary categories as groups and their dressings as checkable children. Children are keyed
 * by their category name in the map. Checked rows are kept as (group, child) positions.
 */
public class FormularyExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<String> listDataHeader;
    private final HashMap<String, List<String>> listDataChild;
    /**
     * Holds positions, not names, so the set only matches the right dressings while the header
     * list and child lists keep the order they had when the boxes were ticked.
     */
    private final Set<Pair<Long, Long>> checkedItems = new HashSet<>();

    public FormularyExpandableListAdapter(Context context, List<String> listDataHeader,
                                          HashMap<String, List<String>> listDataChild) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    /**
     * The (group, child) positions of the checked dressings.
     */
    public Set<Pair<Long, Long>> getCheckedItems() {
        // Returns the stored set itself, so changes made by the caller show in the rows the next
        // time they are bound.
        return checkedItems;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header must have an entry in the map; for a header with none, get returns null and
        // this call throws.
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This is only the position within the group, so ids repeat across groups (the first child
        // of every group is 0); the checked set pairs it with the group to tell rows apart.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView header = convertView.findViewById(android.R.id.text1);
        header.setTypeface(null, Typeface.BOLD);
        header.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The box sits in an indented row and fills the rest of it, so a tap anywhere on the
            // dressing toggles it.
            LinearLayout row = new LinearLayout(mContext);
            int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            // Left padding is six times the base: at density 2.0 the base is 16 px, so the row
            // starts 96 px in and the box sits indented beneath its header.
            row.setPadding(pad * 6, pad, pad, pad);
            CheckBox box = new CheckBox(mContext);
            row.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            convertView = row;
        }
        // Relies on the row built above, since a reused view here is always that LinearLayout with
        // the CheckBox as its first child.
        CheckBox checkBox = (CheckBox) ((LinearLayout) convertView).getChildAt(0);
        final Pair<Long, Long> key = new Pair<>((long) groupPosition, (long) childPosition);
        checkBox.setText((String) getChild(groupPosition, childPosition));
        // A new Pair equal to a stored one is found, because Pair compares its members, so a box
        // ticked before scrolling shows as ticked again.
        checkBox.setChecked(checkedItems.contains(key));
        // Rows are reused, so the listener is replaced with one for this row's positions.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    checkedItems.add(key);
                } else {
                    checkedItems.remove(key);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
