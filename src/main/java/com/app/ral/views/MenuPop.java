/*
 * Shows a three-row popup menu of icons and labels and reports the tapped index to a listener. A
 * vertical RecyclerView draws rows from the parallel MENU_ICONS and MENU_TEXTS arrays; a tap
 * stores the index in a static field, rebinds every row so only that row keeps the highlight
 * background, calls the listener and dismisses the popup.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class MenuPop extends PopupWindow {
    public static final int[] MENU_ICONS = new int[]{R.mipmap.icon_menu_1_on, R.mipmap.icon_menu_2_on, R.mipmap.icon_menu_3_on};
    public static final String[] MENU_TEXTS = new String[]{"首页", "智能家居", "我的"};
    private RecyclerView room_listview;
    /**
     * Static, so the highlighted row is shared by every MenuPop and survives recreating the popup;
     * it starts at 0, which highlights the first row.
     */
    private static int selectIndex;

    public void setMenuSelectListener(OnMenuSelectListener menuSelectListener) {
        this.menuSelectListener = menuSelectListener;
    }

    public interface OnMenuSelectListener {
        void onMenuSelected(int index);
    }

    private OnMenuSelectListener menuSelectListener;
    Context context;

    public MenuPop(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.more_room_pop, null);
        setContentView(view);
        room_listview = (RecyclerView) view.findViewById(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(context, room_listview);
        // 设置按钮可点击
        setFocusable(true);
        // Being focusable and outside-touchable, with a non-null transparent background, lets a
        // touch outside the popup dismiss it.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(BaseActivity.getViewWidth(350));
        setHeight(BaseActivity.getViewHeight(360));
        room_listview.setAdapter(new MenuAdapter(context));
    }

    class MenuAdapter extends BaseViewAdapter {
        public MenuAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(context, this, View.inflate(context, R.layout.menu_item, null));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.refreshUi(position, null);
        }

        @Override
        public int getItemCount() {
            // The row count comes from MENU_ICONS, so MENU_TEXTS must hold at least as many
            // entries.
            return MENU_ICONS.length;
        }

        class MenuViewHolder extends BaseViewHolder {
            TextView menu_tv;

            public MenuViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
                super(context, viewAdapter, itemView);
                menu_tv = (TextView) getView(itemView, R.id.menu_tv);
                // If menu_tv has no layout params, as with a view inflated without a parent, it
                // gets full width and a height scaled from 80.
                if (menu_tv.getLayoutParams() == null) {
                    menu_tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseActivity.getViewHeight(80)));
                }
            }

            @Override
            public void refreshUi(final int position, BaseBean data) {
                super.refreshUi(position, data);
                Utils.setDrawable(MenuAdapter.this.context, 0, menu_tv, MENU_ICONS[position]);
                menu_tv.setText(MENU_TEXTS[position]);
                menu_tv.setBackgroundResource(selectIndex == position ? R.drawable.bg_menu_item : 0);
                menu_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is called without a null check, so setMenuSelectListener
                        // must be called before any row can be tapped.
                        selectIndex = position;
                        // Rebinding every row moves the highlight from the old row to the tapped
                        // one before the listener runs and the popup closes.
                        notifyDataSetChanged();
                        menuSelectListener.onMenuSelected(position);
                        dismiss();
                    }
                });
            }
        }
    }
}
