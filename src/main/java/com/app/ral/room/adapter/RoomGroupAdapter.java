/*
 * Displays areas as titled groups, each holding a nested four-column grid of that area's items.
 * The constructor copies the map's keys into areaNames, and that array fixes both the row count
 * and the order of the rows. Each group holder builds its own RoomItemAdapter once and, on every
 * bind, gives it the list stored under the row's key. The fragmentManager field is read only in
 * onCreateViewHolder, so it has to be assigned before the list first creates holders; holders that
 * already exist keep the earlier value.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoomGroupAdapter extends BaseViewAdapter {
    public String[] areaNames;
    public Map<String, List<AreaGroupBean>> areaMap;
    public FragmentManager fragmentManager;

    public RoomGroupAdapter(Context context, Map<String, List<AreaGroupBean>> areaMap) {
        super(context);
        this.areaMap = areaMap;
        // A null map leaves areaNames null, so getItemCount reports 0 rows.
        if (this.areaMap != null) {
            Set<String> keys = areaMap.keySet();
            areaNames = new String[keys.size()];
            keys.toArray(areaNames);
            // 若“常用房间”在最后，则与第一个交换，放到最前
            if (areaNames.length == 0) return;
            // Only the last slot is checked, so a common-rooms key elsewhere keeps its place. For
            // example, keys [A, B, 常用房间] become [常用房间, B, A], which moves A to the end.
            if (areaNames[areaNames.length - 1].equals("常用房间")) {
                areaNames[areaNames.length - 1] = areaNames[0];
                areaNames[0] = "常用房间";
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomGroupViewHolder(context, this, View.inflate(context, R.layout.room_group_item, null),
                fragmentManager);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // The bean is null because the holder reads its data by position from areaNames and
        // areaMap.
        viewHolder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        return areaNames == null ? 0 : areaNames.length;
    }

    class RoomGroupViewHolder extends BaseViewHolder {
        private final TextView roomtitle_tv;
        private final RoomItemAdapter itemAdapter;

        public RoomGroupViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView
                , FragmentManager fragmentManager) {
            super(context, baseViewAdapter, itemView);
            roomtitle_tv = (TextView) getView(itemView, R.id.roomtitle_tv);
            RecyclerView room_item_listview = (RecyclerView) getView(itemView, R.id.room_item_listview);
            // Keeps the inner grid from taking part in nested scrolling, so the outer list handles
            // the scrolling.
            room_item_listview.setNestedScrollingEnabled(false);
            RecyclerViewLayout.setRecyclerViewGrid(context, room_item_listview, 4);
            itemAdapter = new RoomItemAdapter(context);
            itemAdapter.setFragmentManager(fragmentManager);
            room_item_listview.setAdapter(itemAdapter);
            // 设置间距
            room_item_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // This cast holds only because the grid layout was set on this RecyclerView
                    // above.
                    GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    int spanIndex = layoutParams.getSpanIndex();
                    // The first column gets no horizontal offset and every other column gets a
                    // 15dp left gap, so the columns sit 15dp apart with no gap at the left edge.
                    if (spanIndex % 4 == 0) {
                        outRect.left = 0;
                        outRect.right = 0;
                    } else {
                        outRect.right = 0;
                        outRect.left = Utils.dip2px(context,15);
                    }
                }
            });
        }

        @Override
        public void refreshUi(final int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            String item = areaNames[position];
            // 分组标题
            roomtitle_tv.setText(TextUtils.isEmpty(item) ? "未分组" : item);
            // setList replaces the inner adapter's data and redraws the grid, so a recycled holder
            // shows the new group's items.
            itemAdapter.setList(areaMap.get(areaNames[position]));
        }
    }
}
