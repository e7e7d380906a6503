/*
 * Fills a grid with one image per model item. The count and the items are read from the
 * application's modelItems on every call, so the grid follows that list as it stands when the
 * views are bound. Each cell's drawable comes from the model map, keyed by the item's modelId.
 */
package com.ta.mwd.logic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ta.mwd.application.MwcApplication;

/**
 * One image per body model, in MwcApplication.modelItems order, so a grid position indexes
 * modelItems directly.
 */
public class ModelImageAdapter extends BaseAdapter {

    private final Context mContext;

    public ModelImageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return MwcApplication.get().modelItems.size();
    }

    @Override
    public Object getItem(int position) {
        return MwcApplication.get().modelItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                    GridView.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Padding is 8 raw pixels and is not scaled by screen density.
            imageView.setPadding(8, 8, 8, 8);
        } else {
            imageView = (ImageView) convertView;
        }
        MwcApplication.Item item = MwcApplication.get().modelItems.get(position);
        // The map must hold every modelId found in modelItems; a missing one yields null, and
        // unboxing that null into the int resource id throws.
        imageView.setImageResource(MwcApplication.get().getModelMap().get(item.modelId));
        return imageView;
    }
}
