/*
 * Feeds an ExpandableListView with mailing lists as groups and their members' names as children,
 * which are looked up in a map by the list's description. Each group row is built in code as a
 * check box and a bold name, and each child row is an indented line of text. The checked state
 * lives in checkedItems, keyed by group position rather than in the views, so a reused row always
 * shows the state for the group it now holds. Callers read the result through getCheckedItems;
 * those positions index expandableListTitle, so they stay meaningful only while that list keeps
 * its order.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ta.mwd.model.EmailList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mailing lists as checkable groups and their members' names as children. Children are keyed by
 * the list description. Checked lists are kept as group positions.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<EmailList> expandableListTitle;
    /**
     * Keyed by getListDesc, so two lists with the same description share one set of children.
     */
    private final HashMap<String, List<String>> expandableListDetail;
    /**
     * Holds boxed group positions, which are the same values that getGroupId returns.
     */
    private final Set<Long> checkedItems = new HashSet<>();

    public CustomExpandableListAdapter(Context context, List<EmailList> expandableListTitle,
                                       HashMap<String, List<String>> expandableListDetail) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    /**
     * The group positions of the checked mailing lists.
     */
    public Set<Long> getCheckedItems() {
        return checkedItems;
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> members = expandableListDetail.get(expandableListTitle.get(groupPosition).getListDesc());
        // A description with no entry in the map gives a group with no children instead of an
        // error.
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return expandableListTitle.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The list view asks only for children that getChildrenCount counted, so a child is only
        // requested when its key is present.
        return expandableListDetail.get(expandableListTitle.get(groupPosition).getListDesc()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, which fits hasStableIds returning false.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The box takes only its own taps (and is not focusable), so a tap on the name still
            // expands the group. The left padding leaves room for the group indicator.
            LinearLayout row = new LinearLayout(mContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 8 dp in pixels: at density 2.0 pad is 16, so the row gets 80 px of left padding and
            // 16 px on each other side.
            int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            row.setPadding(pad * 5, pad, pad, pad);
            CheckBox box = new CheckBox(mContext);
            box.setFocusable(false);
            row.addView(box);
            TextView desc = new TextView(mContext);
            desc.setTypeface(null, Typeface.BOLD);
            desc.setTextSize(18);
            row.addView(desc);
            convertView = row;
        }
        // Indexes 0 and 1 follow the order in which the box and the name were added when the row
        // was built.
        CheckBox checkBox = (CheckBox) ((LinearLayout) convertView).getChildAt(0);
        TextView desc = (TextView) ((LinearLayout) convertView).getChildAt(1);
        final Long key = (long) groupPosition;
        desc.setText(expandableListTitle.get(groupPosition).getListDesc());
        // setChecked does not fire the click listener, so restoring the state here leaves
        // checkedItems unchanged.
        checkBox.setChecked(checkedItems.contains(key));
        // Rows are reused, so the listener is replaced with one for this row's position.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled by the time the click arrives, so isChecked gives
                // the new state.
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
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView name = convertView.findViewById(android.R.id.text1);
        // 72 dp indent, for example 144 px at density 2.0, which places names to the right of the
        // group rows' check boxes.
        name.setPadding((int) (72 * mContext.getResources().getDisplayMetrics().density), 0, 0, 0);
        name.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so tapping a member name has no effect.
        return false;
    }
}
