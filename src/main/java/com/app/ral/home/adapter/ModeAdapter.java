/*
 * Shows a fixed list of operating modes from RalConstData and tracks at most one selected mode in
 * selectModeIndex, with -1 meaning none. Rows carry no bean: each holder reads its title, icon and
 * key by position, so MODE_ICONS and MODE_KEYS must cover every index of MODE_TITLES. A tap
 * switches at once when nothing is selected, and otherwise asks first through a ConfirmDialog. The
 * switch sends one changeMode call to LocalControl, updates the selection and redraws all rows.
 * setSelectModeIndex sets the selection from outside without sending any command.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ColorFilterImageView;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.dialogs.ConfirmDialog;

/**
 * @Description: Mode 数据适配器
 */
public class ModeAdapter extends BaseViewAdapter {

    //选择的模式位置
    private int selectModeIndex = -1;

    public ModeAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeViewHolder(context, this, View.inflate(context, R.layout.mode_item, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed; refreshUi derives everything from the position and the shared
        // selection index.
        holder.refreshUi(position, null);
    }

    /**
     * Only moves the highlight and redraws; unlike a tap, it does not call LocalControl.
     */
    public void setSelectModeIndex(int selectModeIndex) {
        this.selectModeIndex = selectModeIndex;
        notifyDataSetChanged();
    }

    public int getSelectModeIndex() {
        return selectModeIndex;
    }

    @Override
    public int getItemCount() {
        // The row count follows the title list alone.
        return RalConstData.MODE_TITLES.size();
    }

    class ModeViewHolder extends BaseViewHolder {
        TextView modetitle_tv;
        ColorFilterImageView modeimg;
        ImageView modeswitch_img;
        View list_item;

        public ModeViewHolder(Context context, BaseViewAdapter adapter, View itemView) {
            super(context, adapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            modetitle_tv = (TextView) getView(itemView, R.id.modetitle_tv);
            modeimg = (ColorFilterImageView) getView(itemView, R.id.modeimg);
            modeswitch_img = (ImageView) getView(itemView, R.id.modeswitch_img);

            modeimg.getLayoutParams().width = modeimg.getLayoutParams().height = BaseActivity.getViewWidth(80);
            list_item.getLayoutParams().width = BaseActivity.getViewWidth(250);
            // The height starts from 250 * 0.8 = 200 before scaling, so the card is 4:5 height to
            // width against its 250 width.
            list_item.getLayoutParams().height = BaseActivity.getViewHeight((int) (250 * 0.8));
            modeswitch_img.getLayoutParams().width = BaseActivity.getViewWidth(85);
            modeswitch_img.getLayoutParams().height = BaseActivity.getViewHeight(35);
        }

        @Override
        public void refreshUi(final int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);

            modetitle_tv.setText(RalConstData.MODE_TITLES.get(position));
            modeimg.setBackgroundResource(RalConstData.MODE_ICONS[position]);
            // Each style is set in both the selected and unselected branch because holders are
            // reused for other positions; leaving one unset would carry over the previous row's
            // look.
            modetitle_tv.setTextColor(selectModeIndex == position ? Color.WHITE : Color.parseColor("#242C38"));
            Utils.setDrawable(ModeAdapter.this.context, 2, modetitle_tv, selectModeIndex == position ? R.drawable.mode_on : R.drawable.mode_off);
            list_item.setBackgroundResource(selectModeIndex == position ? R.drawable.bg_rect_bluegradient_10 : R.drawable.bg_rect_white_10);
            modeswitch_img.setBackgroundResource(selectModeIndex == position ? R.mipmap.icon_mode_state_on : R.mipmap.icon_mode_state_off);
            // The listener is replaced on each bind so that it captures the current position.
            list_item.setOnClickListener((v) -> {
                if (selectModeIndex == -1) {
                    changeSwitch(position);
                } else {
                    changeSwitchConfirm(position);
                }
            });

        }

        /**
         * The prompt depends on whether the tapped mode is the selected one: tapping it again asks
         * to turn the system off, tapping another asks to switch. Only the right button acts; the
         * left button makes no change.
         */
        private void changeSwitchConfirm(final int position) {
            //确认开或关
            ConfirmDialog dialog = new ConfirmDialog(ModeAdapter.this.context);
            dialog
                    .setContent(selectModeIndex == position ? "确认关闭系统吗？" : "是否切换到" + RalConstData.MODE_TITLES.get(position) + "模式")
                    .setClickListener(new ConfirmDialog.OnClickListener() {
                        @Override
                        public void onRightClick() {
                            changeSwitch(position);
                        }

                        @Override
                        public void onLeftClick() {

                        }
                    })
                    .show();
        }

        private void changeSwitch(final int position) {
            // The first argument is false when the tapped mode is already selected and true
            // otherwise. For example, with mode 2 selected, tapping 2 sends false with
            // MODE_KEYS.get(2) and clears the selection to -1, while tapping 3 sends true with
            // MODE_KEYS.get(3) and selects 3. Only the tapped mode's key is sent.
            LocalControl.getInstance().changeMode(!(selectModeIndex == position), RalConstData.MODE_KEYS.get(position));

            if (selectModeIndex == position) {
                selectModeIndex = -1;
            } else {
                selectModeIndex = position;
            }
            // Redraws all rows because both the old and the new selection change appearance.
            notifyDataSetChanged();
        }

    }
}
