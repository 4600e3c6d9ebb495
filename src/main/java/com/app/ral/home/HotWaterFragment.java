/*
 * Shows the hot-water device's property grid plus a switch button that toggles its hotWaterSwitch
 * property. onViewCreated restores the id and name from the arguments, takes the property list
 * from LocalControl and sets the initial switch and online images. A click inverts the current
 * metadata value and sends it through LocalControl. The report and write-reply handlers format
 * each incoming value by its metadata type: boolean, enum text or plain string. They write the
 * result into datas, post switch-image updates for hotWaterSwitch, then post one grid redraw.
 * Online and offline messages only swap the status image.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.PropertyBaseBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.home.adapter.MoreDetailAdapter;
import com.app.ral.utils.LocalControl;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotWaterFragment extends BaseFragment {
    private String deviceId;
    /**
     * Not final: each view creation replaces it with the list returned by
     * getHotWaterPropertiesData, and the handlers iterate whichever list was assigned last.
     */
    private ArrayList<PropertyBaseBean> datas;
    private MoreDetailAdapter moreDetailAdapter;
    private String name;
    private ImageView statusView;
    private ImageView switchView;

    public String getDeviceId() {
        return deviceId;
    }

    public HotWaterFragment() {
    }

    public HotWaterFragment(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
        // 系统重建时由参数恢复
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putString("name", name);
        setArguments(args);
    }

    @Override
    public int getContentView() {
        return R.layout.more_detail_layout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceId = requireArguments().getString("deviceId");
        name = requireArguments().getString("name");

        // The adapter gets this returned list directly, with no copy into a local list as in the
        // host fragment.
        datas = LocalControl.getInstance().getHotWaterPropertiesData(deviceId);

        statusView = (ImageView) getView(R.id.status_img);
        switchView = (ImageView) getView(R.id.device_switch_bt);
        switchView.setVisibility(View.VISIBLE);
        // An empty value leaves the layout's default image. A value equal to the first fixed
        // display string shows on, and any other non-empty value shows off.
        datas.stream().filter(propertyBaseBean -> propertyBaseBean.key.equals("hotWaterSwitch")).forEach(propertyBaseBean -> {
            if (!propertyBaseBean.value.isEmpty()) {
                switchView.setBackgroundResource(propertyBaseBean.value.equals("\u6253\u5f00") ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
            }
        });
        switchView.setOnClickListener(v -> {
            PropertyMetadata property = LocalControl.getInstance().getProperty(deviceId, "hotWaterSwitch");
            // A missing property or a property with no value yet makes the click do nothing.
            if (property != null && property.getValue() != null) {
                // Show the toggled state right away, then send the inverted value
                switchView.setBackgroundResource(((Boolean) property.getValue()) ? R.mipmap.intelligent_mode_off : R.mipmap.intelligent_mode_on);
                // The value goes through String.valueOf and parseBoolean, then is negated: true
                // becomes "true", then true, and false is sent.
                LocalControl.getInstance().changeDeviceSwitch(deviceId, property, !Boolean.parseBoolean(String.valueOf(property.getValue())));
            }
        });
        // The online state is read only once; the OnlineMessage and OfflineMessage handlers update
        // it afterwards.
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        RecyclerView recyclerView = (RecyclerView) getView(R.id.more_detail_list);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), recyclerView, 3);
        moreDetailAdapter = new MoreDetailAdapter(getActivity(), deviceId);
        moreDetailAdapter.setList(datas);
        recyclerView.setAdapter(moreDetailAdapter);
        TextView titleTv = (TextView) getView(R.id.title_tv);
        titleTv.setText(name);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onMessageEvent(ReportPropertyMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            if (reply.getProperties() == null) return;
            AtomicBoolean changed = new AtomicBoolean(false);
            datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
                // The metadata type for each key decides how the raw reply value is turned into
                // display text.
                PropertyMetadata property = LocalControl.getInstance().getProperty(deviceId, propertyBaseBean.key);
                Object o = reply.getProperties().get(propertyBaseBean.key);
                if (property.getMetaDataType() instanceof BooleanType) {
                    propertyBaseBean.value = (boolean) o ? "\u6253\u5f00" : "\u5173\u95ed";
                } else if (property.getMetaDataType() instanceof EnumType) {
                    EnumType enumType = (EnumType) property.getMetaDataType();
                    enumType.getElements().forEach(element -> {
                        if (element.getValue().equals(o)) {
                            propertyBaseBean.value = element.getText();
                        }
                    });
                } else {
                    propertyBaseBean.value = String.valueOf(o);
                }
                changed.set(true);
                // Posts one UI task per matched property. Only the hotWaterSwitch task repaints
                // the switch, casting the raw reply value to boolean.
                requireActivity().runOnUiThread(() -> {
                    if (propertyBaseBean.key.equals("hotWaterSwitch")) {
                        switchView.setBackgroundResource((boolean) o ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
                    }
                });
            });
            // Once all matched values are written, a single posted task redraws the grid, and only
            // if at least one key matched.
            requireActivity().runOnUiThread(() -> {
                if (changed.get()) {
                    moreDetailAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Mirrors the report handler. A confirmed write updates the list and the switch image in the
     * same way, replacing the image set right after a click with the value the device reports
     * back.
     */
    public void onMessageEvent(WritePropertyMessageReply writePropertyMessageReply) {
        if (deviceId.equals(writePropertyMessageReply.getDeviceId())) {
            if (writePropertyMessageReply.getProperties() == null) return;
            AtomicBoolean changed = new AtomicBoolean(false);
            datas.stream().filter(propertyBaseBean -> writePropertyMessageReply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
                PropertyMetadata property = LocalControl.getInstance().getProperty(deviceId, propertyBaseBean.key);
                Object o = writePropertyMessageReply.getProperties().get(propertyBaseBean.key);
                if (property.getMetaDataType() instanceof BooleanType) {
                    propertyBaseBean.value = (boolean) o ? "\u6253\u5f00" : "\u5173\u95ed";
                } else if (property.getMetaDataType() instanceof EnumType) {
                    EnumType enumType = (EnumType) property.getMetaDataType();
                    enumType.getElements().forEach(element -> {
                        if (element.getValue().equals(o)) {
                            propertyBaseBean.value = element.getText();
                        }
                    });
                } else {
                    propertyBaseBean.value = String.valueOf(o);
                }
                changed.set(true);
                requireActivity().runOnUiThread(() -> {
                    if (propertyBaseBean.key.equals("hotWaterSwitch")) {
                        switchView.setBackgroundResource((boolean) o ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
                    }
                });
            });
            requireActivity().runOnUiThread(() -> {
                if (changed.get()) {
                    moreDetailAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only messages for this device id change the status image, and the change runs on the UI
     * thread.
     */
    public void onMessageEvent(OnlineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
        }
    }

    /**
     * Offline counterpart of the online handler; it sets the off image for this device only.
     */
    public void onMessageEvent(OfflineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
        }
    }
}
