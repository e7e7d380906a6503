/*
 * Binds FacilityDepartment items to checkbox rows labelled "facility-department" and keeps a
 * multi-selection as a set of row positions shared with the caller. A tap toggles the position in
 * that set and sets the item's checked flag to match. It also stores or removes a preferences
 * entry keyed by the position, then passes the whole set to the selectedDressingsInterface
 * callback. Selection is keyed by position, so it matches the items only while the list order
 * stays fixed.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ta.mwd.R;
import com.ta.mwd.model.FacilityDepartment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecyclerViewAdapterChild extends RecyclerView.Adapter<RecyclerViewAdapterChild.ViewHolder> {

    private static final String TAG = "RecyclerViewAdapter";

    List<FacilityDepartment> appendFacilityDepartment;
    private final Context mContext;
    /**
     * Position of whichever row was last bound or clicked; it is overwritten on every bind and
     * click.
     */
    Integer tag;
    /**
     * Each bind reassigns the preferences handle and the editor, so a click uses whichever editor
     * was created last; all of them write to the same "deptpreferences" file.
     */
    SharedPreferences preferences;
    /**
     * Holds the last key and value written on a selection, always the same position string, e.g.
     * row 2 stores key "2" with value "2".
     */
    String key = ""; String value = "";
    private Set<Integer> mselectedDeptTag = new HashSet<>();
    private final selectedDressingsInterface mselectedDressingsInterface;
    SharedPreferences.Editor editor;

    /**
     * The set is kept by reference and changed in place, and must be a HashSet, because the click
     * handler casts it to HashSet before the callback.
     */
    public RecyclerViewAdapterChild(Context context, List<FacilityDepartment> listDataChild, Set<Integer> mselectedDeptTag, selectedDressingsInterface selectedDressingsInterface) {
        this.appendFacilityDepartment = listDataChild;
        this.mContext = context;
        this.mselectedDeptTag = mselectedDeptTag;
        this.mselectedDressingsInterface = selectedDressingsInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate the row layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dept_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        preferences = mContext.getSharedPreferences("deptpreferences", Context.MODE_PRIVATE);

        // The item, its facility and its department must all be non-null, or building the label
        // throws.
        holder.txtName.setText(appendFacilityDepartment.get(position).getFacility().getFacilityName()+"-"+appendFacilityDepartment.get(position).getDepartment().getDepartmentName());
        holder.txtName.setTextSize(18);


        // A null set is replaced by a new empty one, and this bind leaves the checkbox as it was.
        if (mselectedDeptTag != null)
        {
            tag = position;
            holder.cb.setTag(tag);
            holder.cb.setChecked(mselectedDeptTag.contains(tag));
        }

        else
            mselectedDeptTag = new HashSet<>();

        editor=preferences.edit();

        // The listener captures the position from bind time, so the click acts on the index the
        // row had when it was bound.
        holder.parentLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                tag = position;
                holder.cb.setTag(tag);

                // Only the pass where i equals position does anything, so just the clicked item,
                // its set entry and its preferences key change.
                for (int i=0; i<appendFacilityDepartment.size(); i++)
                {
                    if (position==i)
                    {
                        if (mselectedDeptTag.contains(i))
                        {
                            appendFacilityDepartment.get(i).setIschecked(false);
                            mselectedDeptTag.remove(i);

                            editor.remove(String.valueOf(position));

                        }
                        else
                        {
                            appendFacilityDepartment.get(i).setIschecked(true);
                            mselectedDeptTag.add(i);

                            key =String.valueOf(position);
                            value= String.valueOf(i);

                            editor.putString(key,value);

                        }

                        // apply writes to memory at once and to disk in the background, so an
                        // immediate read of the preferences already sees the change.
                        editor.apply();
                    }
                }

                // The checkbox is set before the callback, so the row and the set agree by the
                // time the listener is told.
                holder.cb.setChecked(mselectedDeptTag.contains(tag));

                mselectedDressingsInterface.onDepartmentSelection((HashSet<Integer>) mselectedDeptTag);

            }
        });
    }

    @Override
    public int getItemCount() {
        //getItemCount provides the instruction for Recycler View  on how many items has to create
        if (appendFacilityDepartment.size() == 0)
            return 0;
        return appendFacilityDepartment.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        CheckBox cb;
        LinearLayout parentLayout;

        //look up the views of the row
        public ViewHolder(View itemView) {
            super(itemView);

            // These ids are shared with the dressing row layout, so dept_list must define views
            // with the same ids.
            txtName = itemView.findViewById(R.id.formulary_dressing);
            cb = itemView.findViewById(R.id.dressing_check_box);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }
}
