/*
 * Detail page for one heat-exchanger device: a title, an online/offline icon and a three-column
 * grid of property rows from LocalControl.getHexPropertiesData. The deviceId and name are restored
 * from the fragment arguments in onViewCreated. After that, the onMessageEvent overloads keep the
 * rows and the icon current. System state messages and Device objects reload the whole list,
 * property reports and write replies patch single values, and online/offline messages swap the
 * icon. All view work is posted to the UI thread.
 */
package com.app.ral.home;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HexDetailFragment extends BaseFragment {
    private String deviceId;
    private String name;
    /**
     * Rows shown by the adapter. The handlers clear and refill it, or edit its beans in place,
     * before notifying the adapter.
     */
    private ArrayList<PropertyBaseBean> datas;

    public String getDeviceId() {
        return deviceId;
    }

    public HexDetailFragment() {
    }

    /**
     * Also writes both values into the arguments. onViewCreated reads only from there, which lets
     * a system-rebuilt fragment recover them.
     */
    public HexDetailFragment(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
        // 系统重建时由参数恢复
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putString("name", name);
        setArguments(args);
    }

    private MoreDetailAdapter moreDetailAdapter;
    private ImageView statusView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when no arguments were set, as with a bare empty-constructor
        // instance.
        deviceId = requireArguments().getString("deviceId");
        name = requireArguments().getString("name");
        datas = LocalControl.getInstance().getHexPropertiesData(deviceId);
        statusView = getView(R.id.status_img);
        statusView.setBackgroundResource(LocalControl.getInstance().isOnline(deviceId) ? R.drawable.mode_on : R.drawable.mode_off);
        RecyclerView rv = getView(R.id.more_detail_list);
        rv.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), rv, 3);
        moreDetailAdapter = new MoreDetailAdapter(getActivity(), deviceId);
        moreDetailAdapter.setList(datas);
        rv.setAdapter(moreDetailAdapter);
        ((TextView) getView(R.id.title_tv)).setText(name);
    }

    @Override
    public int getContentView() {
        return R.layout.more_detail_layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The reload happens only for a non-empty mode with systemSwitch exactly TRUE. A null or false
     * switch leaves the rows as they are.
     */
    public void onMessageEvent(SystemStateMessage bean) {
        if (TextUtils.isEmpty(bean.getContent().mode) || !Boolean.TRUE.equals(bean.getContent().systemSwitch)) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            datas.clear();
            datas.addAll(LocalControl.getInstance().getHexPropertiesData(deviceId));
            moreDetailAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Only a report for this deviceId with a non-null property map is applied. Each row whose key
     * has a non-null value is overwritten: true or false becomes the open or close label, and any
     * other value becomes String.valueOf, so 25.5 shows as "25.5". The AtomicBoolean lets the
     * lambda record a change, so the adapter is refreshed only when at least one row matched.
     */
    public void onMessageEvent(ReportPropertyMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) {
            return;
        }
        if (reply.getProperties() == null) {
            return;
        }
        AtomicBoolean changed = new AtomicBoolean(false);
        datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
            Object val = reply.getProperties().get(propertyBaseBean.key);
            if (val instanceof Boolean) {
                propertyBaseBean.value = ((boolean) val) ? "打开" : "关闭";
            } else {
                propertyBaseBean.value = String.valueOf(val);
            }
            changed.set(true);
        });
        requireActivity().runOnUiThread(() -> {
            if (changed.get()) {
                moreDetailAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Write replies patch the rows by the same rules as property reports.
     */
    public void onMessageEvent(WritePropertyMessageReply reply) {
        if (!deviceId.equals(reply.getDeviceId())) {
            return;
        }
        if (reply.getProperties() == null) {
            return;
        }
        AtomicBoolean changed = new AtomicBoolean(false);
        datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
            Object val = reply.getProperties().get(propertyBaseBean.key);
            if (val instanceof Boolean) {
                propertyBaseBean.value = ((boolean) val) ? "打开" : "关闭";
            } else {
                propertyBaseBean.value = String.valueOf(val);
            }
            changed.set(true);
        });
        requireActivity().runOnUiThread(() -> {
            if (changed.get()) {
                moreDetailAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A Device object for this deviceId triggers a full reload from LocalControl, unlike the
     * property messages, which patch single values.
     */
    public void onMessageEvent(Device device) {
        if (!deviceId.equals(device.getDeviceId())) {
            return;
        }
        requireActivity().runOnUiThread(() -> {
            datas.clear();
            datas.addAll(LocalControl.getInstance().getHexPropertiesData(deviceId));
            moreDetailAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Only this device's online message turns the icon to mode_on. The offline handler below
     * mirrors it with mode_off.
     */
    public void onMessageEvent(OnlineMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) {
            return;
        }
        requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
    }

    public void onMessageEvent(OfflineMessage reply) {
        if (!deviceId.equals(reply.getDeviceId())) {
            return;
        }
        requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
    }

}
