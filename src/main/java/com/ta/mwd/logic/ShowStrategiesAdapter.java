/*
 * Adapts a list of Installation records for a list view, one freshly inflated row per call showing
 * only the organisation name. A null item, or a null name, leaves the row's text as the layout
 * gives it. The list is kept by reference, so the caller's changes show through getCount and
 * getView. There is also a helper that formats a timestamp in milliseconds as a 12-hour date and
 * time.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ta.mwd.R;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.model.Installation;

import java.text.SimpleDateFormat;
import java.util.List;

public class ShowStrategiesAdapter extends BaseAdapter {

    private final static String TAG = MwcApplication.get().TAG;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<Installation> installationList;

    public ShowStrategiesAdapter(Context context, List<Installation> list) {
        mContext = context;
        installationList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return installationList.size();
    }

    @Override
    public Object getItem(int position) {
        return installationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever entries are inserted or removed
        // ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = mInflater.inflate(R.layout.list_showstrategy, parent, false);

        TextView organizationName = rowView.findViewById(R.id.orgname);


        Installation item = (Installation) getItem(position);
        if (item != null) {
            if (item.getOrgName() != null) {
                organizationName.setText(item.getOrgName());
            }
        }
        return rowView;
    }

    /**
     * Formats epoch milliseconds in the default time zone with a 12-hour clock and an AM/PM
     * marker, e.g. 0 is treated as unset and gives "N/A", and a formatting error also leaves
     * "N/A".
     */
    private String dateStr(long created) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        String dateStr = "N/A";

        if (0L != created) {
            try {
                dateStr = dateFormat.format(created);
            } catch (Exception ex) {
            }
        }
        return dateStr;
    }
}
