/*
 * Builds each dialog list row by inflating dialog_option_row, or reusing a recycled row, and then
 * filling its icon and text from the two arrays at the row's position. The superclass is given the
 * same options array, so the number of rows comes from options.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ta.mwd.R;

/**
 * Option rows for the dialog lists: an icon and its text. options and icons are parallel arrays.
 */
public class DialogOptionsArrayAdapter extends ArrayAdapter<String> {

    private final String[] options;
    private final int[] icons;
    private final LayoutInflater mInflater;

    public DialogOptionsArrayAdapter(Context context, String[] options, int[] icons) {
        super(context, R.layout.dialog_option_row, R.id.dialog_option_text, options);
        this.options = options;
        this.icons = icons;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.dialog_option_row, parent, false);
        }
        ImageView icon = rowView.findViewById(R.id.dialog_option_icon);
        TextView text = rowView.findViewById(R.id.dialog_option_text);
        // icons must be at least as long as options, because the row count comes from options
        // through the superclass; a shorter icons array throws an index error here.
        icon.setImageResource(icons[position]);
        text.setText(options[position]);
        return rowView;
    }
}
