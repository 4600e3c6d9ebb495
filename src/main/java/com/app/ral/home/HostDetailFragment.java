/*
 * Shows the property grid for one host device and keeps it current as device messages arrive.
 * onViewCreated reads the device id and name back from the fragment arguments, fills datas from
 * LocalControl, sets the online image and binds datas to a three-column MoreDetailAdapter. The
 * onMessageEvent overloads are called with system-state, property-report, write-reply and
 * online/offline messages. Property messages rewrite values inside datas on the calling thread,
 * then post a redraw to the UI thread. A system-state message instead reloads the whole list
 * inside the posted task.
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
import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostDetailFragment extends BaseFragment {
    private String deviceId;
    /**
     * Final and refilled in place, so the list handed to the adapter in onViewCreated is the same
     * object the handlers later edit before notifying.
     */
    private final ArrayList<PropertyBaseBean> datas = new ArrayList<>();
    private MoreDetailAdapter moreDetailAdapter;
    private ImageView statusView;
    private String name;


    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Framework re-creation uses this constructor, so deviceId and name are null until
     * onViewCreated reads them from the arguments.
     */
    public HostDetailFragment() {
    }

    public HostDetailFragment(String deviceId, String name) {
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
        // requireArguments throws IllegalStateException when no Bundle was set, so this lookup
        // depends on the arguments the two-argument constructor stored.
        deviceId = requireArguments().getString("deviceId");
        name = requireArguments().getString("name");

        // Clearing first keeps a re-created view from appending a second copy of the host
        // properties to the retained list.
        datas.clear();
        datas.addAll(LocalControl.getInstance().getHostPropertiesData(deviceId));

        statusView = (ImageView) getView(R.id.status_img);
        // The online state is read only once here; later changes arrive through the OnlineMessage
        // and OfflineMessage handlers.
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

    /**
     * Reloads the full list rather than patching keys, and does not check the device id. It acts
     * only when mode is non-empty and systemSwitch is exactly TRUE, since a null switch fails
     * Boolean.TRUE.equals.
     */
    public void onMessageEvent(SystemStateMessage bean) {
        if (!TextUtils.isEmpty(bean.getContent().mode) && Boolean.TRUE.equals(bean.getContent().systemSwitch)) {
            XLog.i("host receive SystemStateMessage");
            requireActivity().runOnUiThread(() -> {
                datas.clear();
                datas.addAll(LocalControl.getInstance().getHostPropertiesData(deviceId));
                moreDetailAdapter.notifyDataSetChanged();
            });
        }
    }



    public void onMessageEvent(ReportPropertyMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            // A report without a properties map is ignored, so the lambdas below never call get on
            // null.
            if (reply.getProperties() == null) return;
            XLog.i("host receive reportPropertyMessage reply->" + reply);
            // A lambda cannot assign a captured local, so an AtomicBoolean serves as the mutable
            // flag; it turns true once any listed key has a non-null value in the reply.
            AtomicBoolean changed = new AtomicBoolean(false);
            datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
                Object o = reply.getProperties().get(propertyBaseBean.key);
                // Booleans become one of two fixed display strings, with true giving the first.
                // Any other value uses String.valueOf, so an Integer 26 is shown as "26".
                if (o instanceof Boolean) {
                    propertyBaseBean.value = (boolean) o ? "\u6253\u5f00" : "\u5173\u95ed";
                } else {
                    propertyBaseBean.value = String.valueOf(o);
                }
                XLog.i("for in propertyBaseBean key->" + propertyBaseBean.key + " propertyBaseBean.value->" + propertyBaseBean.value);
                changed.set(true);
            });
            requireActivity().runOnUiThread(() -> {
                XLog.i("host receive reportPropertyMessage end, start draw");
                // No redraw when nothing matched, for example a report whose keys are all absent
                // from this host's list.
                if (changed.get()) {
                    moreDetailAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Uses the same value mapping as the report handler, applied to the device's reply to a write,
     * but without logging.
     */
    public void onMessageEvent(WritePropertyMessageReply reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            if (reply.getProperties() == null) return;
            AtomicBoolean changed = new AtomicBoolean(false);
            datas.stream().filter(propertyBaseBean -> reply.getProperties().get(propertyBaseBean.key) != null).forEach(propertyBaseBean -> {
                Object o = reply.getProperties().get(propertyBaseBean.key);
                if (o instanceof Boolean) {
                    propertyBaseBean.value = (boolean) o ? "\u6253\u5f00" : "\u5173\u95ed";
                } else {
                    propertyBaseBean.value = String.valueOf(o);
                }
                changed.set(true);
            });
            requireActivity().runOnUiThread(() -> {
                if (changed.get()) {
                    moreDetailAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The device id check keeps messages for other devices from changing this host's status image.
     */
    public void onMessageEvent(OnlineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_on));
        }
    }

    public void onMessageEvent(OfflineMessage reply) {
        if (deviceId.equals(reply.getDeviceId())) {
            requireActivity().runOnUiThread(() -> statusView.setBackgroundResource(R.drawable.mode_off));
        }
    }
}
