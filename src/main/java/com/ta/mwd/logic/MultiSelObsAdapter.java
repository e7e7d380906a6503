/*
 * Binds a list of strings to checkbox rows and keeps a multi-selection as a set of row positions
 * shared with the caller. The set passed to the constructor is changed in place: tapping a row
 * toggles that row's position in it, copies the set into a list for the selectedmultiInterface
 * callback, and then redraws the row's checkbox from the set. Because selection is keyed by
 * position, it matches the strings only while the list's order and contents stay the same.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ta.mwd.R;
import com.ta.mwd.model.selectedmultiInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MultiSelObsAdapter extends RecyclerView.Adapter<MultiSelObsAdapter.ViewHolder> {

    private static final String TAG = "RecyclerViewAdapter";

    private final List<String> childObs;
    private final Context mContext;
    /**
     * Holds the position of whichever row was last bound or clicked; each bind and each click
     * overwrites it, so its value carries no meaning between calls.
     */
    Integer tag;
    private Set<Integer> mselectedChildObsTag = new HashSet<>();
    private final selectedmultiInterface mselectedmultiInterface;


    /**
     * The list and the selection set are kept by reference, so toggles made here show up in the
     * caller's set, and changes the caller makes show up here.
     */
    public MultiSelObsAdapter(Context context, ArrayList<String>listDataChild, Set<Integer> mselectedChildObsTag, selectedmultiInterface selectedmultiInterface) {
        this.childObs = listDataChild;
        this.mContext = context;
        this.mselectedChildObsTag= mselectedChildObsTag;
        this.mselectedmultiInterface = selectedmultiInterface;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate the row layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.formulary_list_dressing, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

            String name = childObs.get(position);
            holder.txtName.setText(name);
            holder.txtName.setTextSize(18);

            // When the set is null, a new empty set is created and this bind leaves the checkbox's
            // tag and checked state as they were; later binds and clicks use the new set.
            if (mselectedChildObsTag != null)
            {
                tag = position;
                holder.cb.setTag(tag);
                holder.cb.setChecked(mselectedChildObsTag.contains(tag));
            }
            else
                mselectedChildObsTag = new HashSet<>();

            // The listener captures the position from the time of binding, so a click toggles the
            // index the row had when it was last bound.
            holder.parentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    tag = position;
                    holder.cb.setTag(tag);

                    // Only the pass where i equals position does anything, so the loop toggles
                    // just the clicked index; a position at or past the list size changes nothing.
                    for (int i=0; i<childObs.size(); i++)
                    {
                        //toggle the selection of the clicked row
                        if (position==i)
                        {
                            if (mselectedChildObsTag.contains(i))
                            {
                                mselectedChildObsTag.remove(position);
                            }
                            else
                                mselectedChildObsTag.add(position);
                        }
                    }

                    // The list follows the set's iteration order, which for a HashSet is neither
                    // sorted nor the order of the clicks.
                    List<Integer> items = new ArrayList<>();
                    for (Iterator<Integer> iter = mselectedChildObsTag.iterator(); iter.hasNext();)
                    {
                        Integer index = iter.next();
                        items.add(index);
                    }

                    mselectedmultiInterface.onMultiClick(items);
                    // The checkbox is updated after the callback runs, so the callback already
                    // sees the new selection before the row shows it.
                    holder.cb.setChecked(mselectedChildObsTag.contains(tag));
                }
            });
    }

    @Override
    public int getItemCount() {
        //getItemCount provides the instruction for Recycler View  on how many items has to create
        if (childObs.size() == 0)
            return 0;
        return childObs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        CheckBox cb;
        LinearLayout parentLayout;

        //look up the views of the row
        public ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.formulary_dressing);
            cb = itemView.findViewById(R.id.dressing_check_box);
            parentLayout = itemView.findViewById(R.id.parent_layout);
        }
    }
}
