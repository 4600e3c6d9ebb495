/*
 * Shows a popup listing only the modes whose key contains "heating" and reports the tapped mode to
 * an optional listener. The constructor filters the given list into modeEleList, keeps the current
 * mode for highlighting and sizes the popup. Each row gets a highlighted background and white text
 * when its key equals the current mode's key, plus an icon chosen from RalConstData.MODE_ICONS.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.RalConstData;

import java.util.ArrayList;
import java.util.List;

public class MoreModePop extends PopupWindow {

    /**
     * Built by filtering in the constructor; adapter positions index into this list, not into the
     * one passed in.
     */
    private final List<ModeEleBean> modeEleList = new ArrayList<>();

    private OnModeSelectListener modeSelectListener;

    /**
     * Must not be null: every bind reads its key.
     */
    private final ModeEleBean selectMode;

    public MoreModePop(Context context, List<ModeEleBean> lst,ModeEleBean selMode) {
        for (ModeEleBean item : lst) {
            //只显示制热模式
            if (item.key.contains("heating")) {
                modeEleList.add(item);
            }
        }
        selectMode = selMode;
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);
        RecyclerView room_listview = (RecyclerView) view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);

        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(Utils.dip2px(context, 130));
        // The height comes from the unfiltered list: four modes give 4 × 51 + 15 = 219 dp, then
        // converted to pixels.
        setHeight(Utils.dip2px(context, lst.size() * 51 + 15));
        room_listview.setAdapter(new MoreModeAdapter(context));
    }

    /**
     * Returns this so the listener can be set in the same expression that constructs the popup.
     */
    public MoreModePop setModeSelectListener(OnModeSelectListener selectListener) {
        modeSelectListener = selectListener;
        return this;
    }

    public interface OnModeSelectListener {
        void onModeSelect(ModeEleBean modeEle);
    }

    class MoreModeAdapter extends BaseViewAdapter {
        public MoreModeAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MoreModeViewHolder(context, this, View.inflate(context, R.layout.more_mode_item, null));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.refreshUi(position, modeEleList.get(position));
        }

        @Override
        public int getItemCount() {
            return modeEleList.size();
        }
    }

    class MoreModeViewHolder extends BaseViewHolder {
        View mode_item;
        ImageView mode_img;
        TextView mode_tv;

        public MoreModeViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            mode_item = getView(itemView, R.id.mode_item);
            mode_img = (ImageView) getView(itemView, R.id.mode_img);
            mode_tv = (TextView) getView(itemView, R.id.mode_tv);
            // Fixes the row height at 36 dp; mode_item must already carry layout params from the
            // item layout.
            mode_item.getLayoutParams().height = Utils.dip2px(context, 36);
        }

        @Override
        public void refreshUi(final int position, BaseBean data) {
            super.refreshUi(position, data);
            final ModeEleBean mode = (ModeEleBean) data;
            mode_item.setBackgroundResource(selectMode.key.equals(mode.key) ? R.drawable.bg_moremode_item_sel : R.drawable.bg_moremode_item_unsel);
            // Index 1 of MODE_ICONS is the heating icon, matching "heating" at index 1 of
            // MODE_KEYS; every other key gets index 0.
            if (mode.key.contains("heating")) {//制热
                mode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
            } else {
                mode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
            }
            mode_tv.setText(mode.text);
            mode_tv.setTextColor(selectMode.key.equals(mode.key) ? Color.WHITE : Color.parseColor("#242C38"));
            mode_item.setOnClickListener(view -> {
                // This compares object identity, not keys: tapping the row holding the very object
                // passed as selMode does nothing, while a different object with the same key still
                // notifies and dismisses.
                if (mode != selectMode) {
                    if (modeSelectListener != null) {
                        modeSelectListener.onModeSelect(mode);
                    }
                    dismiss();
                }
            });
        }


    }
}
