/*
 * Shows a fixed-size popup listing area names and reports the tapped position to a listener. The
 * adapter reads names straight from the list given to the constructor and shows no rows for a null
 * list; a tap dismisses the popup and then calls the listener with the row's position.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;

public class MoreRoomPop extends PopupWindow {
    /**
     * Holds the caller's list by reference, so reported positions index into that same list.
     */
    private final List<AreaGroupBean> mlist;
    private OnItemSelectListener itemSelectListener;

    public MoreRoomPop(Context context, List<AreaGroupBean> lst) {
        super(context);
        mlist=lst;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);
        RecyclerView room_listview = (RecyclerView) view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);

        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(Utils.dip2px(context, 135));
        // The size is fixed at 135 × 176 dp whatever the row count; further rows scroll inside the
        // RecyclerView.
        setHeight(Utils.dip2px(context, 176));
        room_listview.setAdapter(new MoreRoomAdapter(context));
    }

    public MoreRoomPop setItemSelectListener(OnItemSelectListener selectListener) {
        itemSelectListener = selectListener;
        return this;
    }

    public interface OnItemSelectListener {
        void onItemSelcet(int index);
    }

    class MoreRoomAdapter extends BaseViewAdapter {
        public MoreRoomAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MoreRoomViewHolder(context, this, View.inflate(context, R.layout.more_room_item, null));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // No bean is passed; refreshUi looks the item up by position in mlist.
            holder.refreshUi(position, null);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows, so refreshUi never reads it.
            return mlist == null ? 0 : mlist.size();
        }

        class MoreRoomViewHolder extends BaseViewHolder {
            TextView room_tv;

            public MoreRoomViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
                super(context, viewAdapter, itemView);
                room_tv = (TextView) getView(itemView, R.id.room_tv);
            }

            @Override
            public void refreshUi(final int position, BaseBean data) {
                super.refreshUi(position, data);
                room_tv.setText(mlist.get(position).name);
                itemView.setOnClickListener(view -> {
                    // The popup closes before the listener runs; the listener is not null-checked,
                    // so setItemSelectListener must be called before any row can be tapped.
                    dismiss();
                    itemSelectListener.onItemSelcet(position);
                });
            }
        }
    }
}
