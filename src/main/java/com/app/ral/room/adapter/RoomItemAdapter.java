/*
 * Draws one grid cell per device: its name, a power switch, humidity, an icon, and a main reading
 * chosen by category and model type. Tapping the cell opens a RightDialogFragment whose arguments
 * name the detail screen to load. Tapping the switch turns the device on at once, or asks for
 * confirmation before turning it off. Each bind registers the holder as the bean's
 * itemRefreshListener and records the bean in shownBean, so a refresh that arrives after the
 * holder has been recycled for another bean is ignored. setFragmentManager must be called before
 * any cell is tapped.
 */
package com.app.ral.room.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.bumptech.glide.Glide;

import java.util.List;

public class RoomItemAdapter extends BaseViewAdapter {
    /**
     * Holds the caller's list as given; setList stores the reference rather than a copy.
     */
    private List<AreaGroupBean> list;
    private FragmentManager fragmentManager;

    public RoomItemAdapter(Context context) {
        super(context);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setList(List<AreaGroupBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomItemViewHolder(context, this, View.inflate(context, R.layout.room_item_layout, null));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // list is non-null here because getItemCount returns 0 when it is null.
        viewHolder.refreshUi(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    class RoomItemViewHolder extends BaseViewHolder implements BaseViewAdapter.OnItemRefreshListener {
        private final View list_item;
        private final ImageView room_icon;
        private final ImageView img_status;
        private final TextView room_temp_tv;
        private final TextView room_tempunit_tv;
        private final TextView room_humidity_tv;
        private final TextView room_humidityunit_tv;
        private final TextView room_title_tv;
        /**
         * The bean this holder last bound, which onItemRefresh compares against.
         */
        private BaseBean shownBean;

        public RoomItemViewHolder(Context context, BaseViewAdapter baseViewAdapter, View itemView) {
            super(context, baseViewAdapter, itemView);
            list_item = getView(itemView, R.id.list_item);
            room_icon = (ImageView) getView(itemView, R.id.room_icon);
            img_status = (ImageView) getView(itemView, R.id.img_status);

            room_title_tv = (TextView) getView(itemView, R.id.room_title_tv);
            room_temp_tv = (TextView) getView(itemView, R.id.room_temp_tv);

            room_tempunit_tv = (TextView) getView(itemView, R.id.room_tempunit_tv);
            room_humidity_tv = (TextView) getView(itemView, R.id.room_humidity_tv);
            room_humidityunit_tv = (TextView) getView(itemView, R.id.room_humidityunit_tv);
        }

        @Override
        public void refreshUi(final int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            AreaGroupBean item = (AreaGroupBean) baseBean;
            // This overwrites any earlier listener, so a bean always reports to the last holder
            // that bound it.
            item.itemRefreshListener = this;
            shownBean = item;

            room_title_tv.setText(item.name);
            img_status.setImageResource(item.power ? R.mipmap.icon_system_switch_on : R.mipmap.icon_system_switch_off);

            if (TextUtils.isEmpty(item.humidity)) {
                room_humidity_tv.setVisibility(View.GONE);
                room_humidityunit_tv.setVisibility(View.GONE);
            } else {
                // String plus char concatenation, so "45" becomes "45%".
                room_humidity_tv.setText(item.humidity + '%');
                room_humidity_tv.setVisibility(View.VISIBLE);
                room_humidityunit_tv.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(item.icon)) {
                Glide.with(RoomItemAdapter.this.context).load(R.drawable.applogo).into(room_icon);
            } else {
                // Strips the extension and looks the name up as a mipmap in this package, so
                // "living.png" resolves to the mipmap named "living".
                String s = item.icon.replace(".png", "");
                int imageResId = RoomItemAdapter.this.context.getResources()
                        .getIdentifier(s, "mipmap", RoomItemAdapter.this.context.getPackageName());
                Glide.with(RoomItemAdapter.this.context).load(imageResId).into(room_icon);
            }

            // Every branch sets the text sizes and the switch visibility explicitly, because
            // holders are reused. Without this, a cell last used for category 5 would keep its
            // 12sp/14sp text and hidden switch.
            if(item.categoryId == 5) {
                img_status.setVisibility(View.GONE);
                room_tempunit_tv.setTextSize(12);
                room_tempunit_tv.setText("设备标识：" + item.deviceNo);
                room_temp_tv.setText("品牌：" + item.brandName);
                room_temp_tv.setTextSize(14);
            } else {
                if ("ammeter".equals(item.modelType)) {
                    img_status.setVisibility(View.GONE);
                    room_temp_tv.setText(item.totalElec + "°");
                    room_tempunit_tv.setText("能耗");
                } else {
                    // Shows the switch again in case a recycled cell had it hidden.
                    img_status.setVisibility(View.VISIBLE);
                    room_temp_tv.setText(item.temperature + "℃");
                    room_tempunit_tv.setText("温度");
                }
                room_temp_tv.setTextSize(20);
                room_tempunit_tv.setTextSize(14);
            }

            img_status.setOnClickListener(v -> {
                // Requests the opposite of the bean's current power state.
                changeSwitchConfirm(item, !item.power);
            });
            list_item.setOnClickListener(view -> {
                RightDialogFragment roomDetailDialog;
                // The ammeter check comes before the category check, so a bean matching both opens
                // the energy monitor screen.
                if ("ammeter".equals(item.modelType)) {
                    roomDetailDialog = new RightDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(RightDialogFragment.FRAGMENT_PATH, "com.app.ral.room.EnergyMonitorFragment"); // 指定要加载的 Fragment 类名
                    roomDetailDialog.setArguments(args);
                    // All three branches show the dialog under the same tag.
                    roomDetailDialog.show(fragmentManager, "roomDetailDialog");
                } else if (item.categoryId == 5) {
                    roomDetailDialog = new RightDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(RightDialogFragment.FRAGMENT_PATH, "com.app.ral.room.SmartHomeDetailFragment"); // 指定要加载的 Fragment 类名
                    args.putString("deviceNo", item.deviceNo);
                    roomDetailDialog.setArguments(args);
                    roomDetailDialog.show(fragmentManager, "roomDetailDialog");
                } else {
                    roomDetailDialog = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(RightDialogFragment.FRAGMENT_PATH, "com.app.ral.room.RoomDetailActivity"); // 指定要加载的 Fragment 类名
                    // Only this branch passes deviceId, alongside deviceNo.
                    bundle.putInt("deviceId", item.deviceId);
                    bundle.putString("deviceNo", item.deviceNo);
                    roomDetailDialog.setArguments(bundle);
                    roomDetailDialog.show(fragmentManager, "roomDetailDialog");
                }
            });
        }

        // 变更设备状态
        private void changeSwitchConfirm(final AreaGroupBean item, final boolean power) {
            // Turning a device on happens immediately, while turning it off waits for the dialog;
            // the left button does nothing.
            if (power) {
                changeSwitch(item, power);
            } else {
                // 关闭设备需要有确认框
                new ConfirmDialog(RoomItemAdapter.this.context).setContent("确认关闭该设备吗？").setClickListener(new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        changeSwitch(item, power);
                    }
                }).show();
            }
        }

        private void changeSwitch(final AreaGroupBean item, final boolean power) {
            // 修改状态
            LocalControl.getInstance().changeDeviceSwitch(item.deviceNo, power);
            item.power = power;
            notifyDataSetChanged();
        }

        @Override
        public void onItemRefresh(BaseBean itemBean) {
            // 复用后只刷新当前显示的房间
            if (itemBean != shownBean) {
                return;
            }
            // Passes 0 as the position; the binding above reads only the bean.
            refreshUi(0, itemBean);
        }
    }
}
