/*
 * Shows one ViewPager page per area group, with tabs above it, and keeps the shared group beans
 * current from device events. refreshData loads the group list from LocalControl into mlist and
 * installs a fresh FragmentAdapter, whose pages are RoomGroupFragment instances built from each
 * group's areaMap. Three Guava-bus handlers look up a bean in LocalControl's getAllGroups map by
 * device id and copy icon, name, power, temperature or humidity into it. They then either call the
 * bean's own refresh listener on the main thread or send the local broadcast that
 * RoomGroupFragment listens for. The more-rooms button opens a MoreRoomPop over the same list and
 * jumps the pager to the picked index.
 */
package com.app.ral.room;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.MoreRoomPop;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import java.util.List;
import java.util.Objects;

public class RoomFragment extends BaseFragment {
    /**
     * Guard that refreshData checks, clears and sets again around the reload; true means no reload
     * is running.
     */
    private boolean isComplate = true;

    private XTabLayout tabs;
    private ViewPager viewpager;

    private MoreRoomPop moreRoomPop;

    /**
     * Group list shared by the tabs, the pager adapter and the popup; it is null or empty until
     * refreshData has loaded something.
     */
    private List<AreaGroupBean> mlist;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs = getView(R.id.tabs);
        View v = getView(R.id.morerom_btn);
        viewpager = getView(R.id.viewpager);
        // Paired with the unregister in onDestroyView, so bus events are delivered only while the
        // view exists.
        EventBusUtil.register(this);
        v.setOnClickListener(view1 -> {
            // With no groups there is nothing to list, so the click is ignored.
            if (mlist == null || mlist.isEmpty()) {
                return;
            }

            // Dismissing any earlier popup first keeps at most one on screen and lets its dismiss
            // listener restore the window.
            if (moreRoomPop != null) {
                moreRoomPop.dismiss();
                moreRoomPop = null;
            }

            // The picked row index maps straight to a pager page, because the popup and the
            // adapter both read the same mlist order.
            moreRoomPop = new MoreRoomPop(requireActivity(), mlist).setItemSelectListener(position -> viewpager.setCurrentItem(position, true));
            moreRoomPop.setOnDismissListener(() -> showPopBg(false));
            // The 120 and 7 dp offsets are converted to pixels for the current screen density
            // before the popup is placed below the button.
            moreRoomPop.showAsDropDown(view1, Utils.dip2px(requireActivity(), 120), Utils.dip2px(requireActivity(), 7));
            showPopBg(true);
        });

        // Loads the groups and builds the pager right after the views are found, because
        // refreshData needs viewpager and tabs to be set.
        refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the popup together with the view so it does not outlive it.
        if(moreRoomPop != null){
            moreRoomPop.dismiss();
            moreRoomPop = null;
        }
        EventBusUtil.unregister(this);
    }

    /**
     * Dims the whole activity window while the popup shows: alpha 0.7 when true, back to 1 when
     * false, with the dim-behind flag added in both cases.
     */
    private void showPopBg(boolean popStayus) {
        WindowManager.LayoutParams lp = requireActivity().getWindow().getAttributes();
        lp.alpha = popStayus ? 0.7f : 1f;
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requireActivity().getWindow().setAttributes(lp);
    }

    /**
     * Reloads mlist and rebuilds the pager with a new adapter; setupWithViewPager then recreates
     * the tabs from the adapter's page titles.
     */
    public void refreshData() {
        if (!isComplate) {
            return;
        }
        isComplate = false;
        mlist = LocalControl.getInstance().getAreaGroup();
        isComplate = true;
        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager());
        viewpager.setAdapter(adapter);
        tabs.setupWithViewPager(viewpager);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible, reloads only if no groups were loaded yet, so an existing list and
        // pager are kept.
        if (!hidden) {
            if ((mlist == null || mlist.isEmpty())) {
                refreshData();
            }
        }
    }

    @Subscribe
    public void onMessageEvent(Device device) {
        // Beans are keyed by device id; events for ids with no bean are ignored.
        AreaGroupBean areaGroupBean = LocalControl.getInstance().getAllGroups().get(device.getDeviceId());
        if (areaGroupBean != null) {
            XLog.d("update device info ->" + device.getDeviceId());
            //更新一下图片
            if (Objects.isNull(device.getDeviceIcon()) || device.getDeviceIcon().isEmpty()) {
                areaGroupBean.icon = "";
            } else {
                // Keeps only the last path segment of the icon, e.g. "a/b/c.png" gives "c.png"; an
                // icon without '/' is kept whole.
                String[] arrs = device.getDeviceIcon().split("/");
                areaGroupBean.icon = arrs[arrs.length - 1];
            }
            areaGroupBean.name = device.getProductName();
            // A bean with a listener is refreshed directly on the main thread; otherwise the
            // broadcast makes every RoomGroupFragment redraw its list.
            if (areaGroupBean.itemRefreshListener != null) {
                requireActivity().runOnUiThread(() -> areaGroupBean.itemRefreshListener.onItemRefresh(areaGroupBean));
            } else {
                Intent intent = new Intent(requireActivity().getPackageName() + ".update_areagroup");
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
            }
        }
    }

    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reportPropertyMessage) {
        try {
            AreaGroupBean areaGroupBean = LocalControl.getInstance().getAllGroups().get(reportPropertyMessage.getDeviceId());
            // Besides the map hit, the bean's own deviceNo must equal the message id.
            if (areaGroupBean != null && areaGroupBean.deviceNo.equals(reportPropertyMessage.getDeviceId())) {
                if (reportPropertyMessage.getProperties() != null) {
                    XLog.d("update device data");
                    boolean isUpdate = false;
                    // A missing key is mapped to "" and skipped, so only keys present overwrite
                    // fields, e.g. a report with just temperature leaves power and humidity as
                    // they were.
                    if (!TextUtils.isEmpty(String.valueOf(reportPropertyMessage.getProperties().get("switch") == null ? "" : reportPropertyMessage.getProperties().get("switch")))) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other text, such as "1", sets power to false.
                        areaGroupBean.power = Boolean.parseBoolean(String.valueOf(reportPropertyMessage.getProperties().get("switch")));
                        isUpdate = true;
                    }

                    if (!TextUtils.isEmpty(String.valueOf(reportPropertyMessage.getProperties().get("temperature") == null ? "" : reportPropertyMessage.getProperties().get("temperature")))) {
                        areaGroupBean.temperature = String.valueOf(reportPropertyMessage.getProperties().get("temperature"));
                        isUpdate = true;
                    }

                    if (!TextUtils.isEmpty(String.valueOf(reportPropertyMessage.getProperties().get("humidity") == null ? "" : reportPropertyMessage.getProperties().get("humidity")))) {
                        areaGroupBean.humidity = String.valueOf(reportPropertyMessage.getProperties().get("humidity"));
                        isUpdate = true;
                    }

                    // The UI is notified only when at least one field was written.
                    if (isUpdate) {
                        if (areaGroupBean.itemRefreshListener != null) {
                            requireActivity().runOnUiThread(() -> areaGroupBean.itemRefreshListener.onItemRefresh(areaGroupBean));
                        } else {
                            Intent intent = new Intent(requireActivity().getPackageName() + ".update_areagroup");
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while applying the report, including requireActivity throwing when the
            // fragment is detached, is logged and dropped.
            XLog.e("update device data failure, exception->", e);
        }
    }

    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply writePropertyMessageReply) {
        try {
            AreaGroupBean areaGroupBean = LocalControl.getInstance().getAllGroups().get(writePropertyMessageReply.getDeviceId());

            if (areaGroupBean != null && areaGroupBean.deviceNo.equals(writePropertyMessageReply.getDeviceId())) {
                if (writePropertyMessageReply.getProperties() != null) {
                    boolean isUpdate = false;
                    // Write replies carry only the switch state back into the bean; other keys are
                    // not read here.
                    if (!TextUtils.isEmpty(String.valueOf(writePropertyMessageReply.getProperties().get("switch") == null ? "" : writePropertyMessageReply.getProperties().get("switch")))) {
                        areaGroupBean.power = Boolean.parseBoolean(String.valueOf(writePropertyMessageReply.getProperties().get("switch")));
                        isUpdate = true;
                    }

                    if (isUpdate) {
                        if (areaGroupBean.itemRefreshListener != null) {
                            requireActivity().runOnUiThread(() -> areaGroupBean.itemRefreshListener.onItemRefresh(areaGroupBean));
                        } else {
                            Intent intent = new Intent(requireActivity().getPackageName() + ".update_areagroup");
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.e("update device write data failure, exception->", e);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.room_layout;
    }

    /**
     * Pager adapter over mlist; it reads the field on every call, so it follows whatever list is
     * current.
     */
    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            RoomGroupFragment roomDefaultFragment = new RoomGroupFragment();
            // Each page gets its group's areaMap before it is attached; RoomGroupFragment reads
            // the field in onViewCreated.
            roomDefaultFragment.areaMap = mlist.get(position).areaMap;
            return roomDefaultFragment;
        }

        @Override
        public int getCount() {
            // Zero pages while mlist is null.
            return mlist == null ? 0 : mlist.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mlist.get(position).name;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE tells the pager that every existing page is gone, so a data change
            // recreates all pages instead of keeping old ones.
            return POSITION_NONE;
        }
    }
}
