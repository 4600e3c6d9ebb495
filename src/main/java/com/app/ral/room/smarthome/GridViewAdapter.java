/*
 * Adapter for a grid of GridItem cells. It inflates the given layout and finds the title and
 * content views once per cell, reusing them through a ViewHolder kept in the view's tag. Count and
 * items come from gridData, which setGridData can replace without changing the list held by the
 * ArrayAdapter base.
 */
package com.app.ral.room.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.ral.R;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<GridItem> {
    private final int layoutResourceId;
    private ArrayList<GridItem> gridData;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<GridItem> gridData) {
        super(context, layoutResourceId, gridData);
        this.layoutResourceId = layoutResourceId;
        this.gridData = gridData;
    }

    public void setGridData(ArrayList<GridItem> gridData) {
        // Replacing the list doesn't redraw the grid; call notifyDataSetChanged afterwards to show
        // it.
        this.gridData = gridData;
    }

    @Override
    public int getCount() {
        // Reads gridData rather than the base's list, so a list swapped in by setGridData is the
        // one counted.
        return gridData.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // parent supplies only the layout params; attachToRoot is false because the grid adds
            // the view itself.
            view = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.titleView = view.findViewById(R.id.title);
            holder.contentView = view.findViewById(R.id.content);
            view.setTag(holder);
        } else {
            // A recycled cell already carries its ViewHolder, so findViewById is skipped.
            holder = (ViewHolder) view.getTag();
        }
        GridItem item = gridData.get(position);
        holder.titleView.setText(item.getTitle());
        holder.contentView.setText(item.getContent());
        return view;
    }

    public static class ViewHolder {
        TextView titleView;
        public TextView contentView;
    }
}
