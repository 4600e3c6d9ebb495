/*
 * Shows the properties of one device, named by the deviceNo argument, in a ListView and keeps
 * their values live. Loading runs in two steps: initListeners fetches the device description into
 * deviceBean, and only on success does getDeviceStatus fetch current values on a pool thread.
 * asyncInitView then merges those values and installs the adapter on the main thread. Greenrobot
 * EventBus events keep the list current: a reconnect repeats the status fetch, and MQTT report or
 * write-reply messages for this device update single property values and redraw just those rows.
 * The close button asks the enclosing right-side dialog to go back through a local broadcast.
 */
package com.app.ral.room;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.models.PropertyBean;
import com.app.devlib.models.StatusBean;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeAdapter;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartHomeDetailFragment extends BaseCompatFragment {

    private ListView listView;
    private String deviceNo;
    private DeviceBean deviceBean;

    @Override
    public void initViews() {
        // A missing argument gives "" as the device number.
        deviceNo = getArguments().getString("deviceNo", "");
        listView = findViewById(R.id.listView);
        // The footer is added before any adapter is set; ListView then wraps the adapter, so its
        // count and positions include the footer row.
        View lfview = View.inflate(getActivity(), R.layout.listview_footer, null);
        listView.addFooterView(lfview);
    }

    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
        SmartHomeBiz.getDeviceProperties(getActivity(), deviceNo, (status, message, response) -> {
            // Status 0 means success; on failure the list stays empty and only a log line is
            // written.
            if (status == 0) {
                deviceBean = response;
                ((TextView) findViewById(R.id.title_tv)).setText(deviceBean.name);
                getDeviceStatus();
            } else {
                Log.e("property", "get device->" + deviceNo + " properties failured");
            }
        });
    }

    @Override
    public void initDatas() {
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.close_btn) {
            // The dialog host reacts to ACTION_BACK sent on its action; this fragment does not
            // close itself.
            Intent intent = new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_BACK);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getContentView() {
        return R.layout.smarthome_detail_layout;
    }

    /**
     * Runs on a background thread, so the status fetch started here does not block the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent stringEvent) {
        if (stringEvent.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                getDeviceStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MqttMsgEvent msgEvent) {
        try {
            Object obj = msgEvent.getData();
            if (obj != null) {
                MQTTMsgBean msgBean = (MQTTMsgBean) obj;
                // Only property report and write-reply topics count, and only for this device.
                if (msgBean.topic.endsWith("/properties/write/reply") || msgBean.topic.endsWith("/properties/report")) {
                    if (deviceNo.equals(msgBean.deviceId)) {
                        if (msgBean.properties != null) {
                            for (Map.Entry<String, Object> entry : msgBean.properties.entrySet()) {
                                // Matches each incoming key to a property id; the first match is
                                // updated and the inner loop stops.
                                for (int i = 0; i < deviceBean.properties.size(); i++) {
                                    PropertyBean propertyBean = deviceBean.properties.get(i);
                                    if (entry.getKey().equals(propertyBean.id)) {
                                        propertyBean.value = entry.getValue();
                                        System.out.println("sh onMessageEvent");
                                        // Copied to an effectively final local for the lambda; the
                                        // list row redrawn is i + 1, e.g. property 0 redraws list
                                        // position 1.
                                        int position = i;
                                        requireActivity().runOnUiThread(() -> notifyDataSetChanged(listView, position + 1));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getDeviceStatus() {
        // The status call runs on the blocked pool, and its success callback moves back to the
        // main thread before touching views.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            SmartHomeBiz.getDeviceStatus(getActivity(), deviceNo, (status, message, response) -> {
                if (status == 0) {
                    System.out.println("sh getDeviceStatus");
                    requireActivity().runOnUiThread(() -> {
                        asyncInitView(response);
                    });
                } else {
                    Log.e("status", "get device->" + deviceNo + " status failured");
                }
            });
        });
    }

    private void asyncInitView(StatusBean statusBean) {
        // A status that arrives before the device description is dropped, because there are no
        // properties to fill yet.
        if (deviceBean == null)
            return;
        for (PropertyBean propertyBean : deviceBean.properties) {
            // Only ids present with a non-null value overwrite; others keep their previous value.
            Object obj = statusBean.properties.get(propertyBean.id);
            if (obj != null)
                propertyBean.value = obj;
        }
        SmartHomeAdapter adapter = new SmartHomeAdapter(getActivity(), R.id.text, deviceBean.properties);
        adapter.setImageUrl(deviceBean.icon);
        adapter.setDeviceNo(deviceNo);
        listView.setAdapter(adapter);
        // Runs after setAdapter so the rows measured are the new ones.
        fixListViewHeight(listView);
    }

    // Rebinds only the row at pos, and only if it is currently visible
    public void notifyDataSetChanged(ListView view, int pos) {
        int visibleFirstPosi = view.getFirstVisiblePosition();
        int visibleLastPosi = view.getLastVisiblePosition();
        if (pos >= visibleFirstPosi && pos <= visibleLastPosi) {
            // The child index is relative to the first visible row, e.g. first visible 3 and pos 5
            // gives child 2.
            View visibleChild = view.getChildAt(pos - visibleFirstPosi);
            // Hands the existing child to getView as the convert view so it can be rebound in
            // place without refreshing the whole list.
            view.getAdapter().getView(pos, visibleChild, view);
        }
    }

    // Sets the list height to the sum of all item heights plus dividers
    private void fixListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) measures with unspecified width and height, so each row reports its
            // natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, e.g. three rows of 100 px with 2 px dividers
        // give 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
