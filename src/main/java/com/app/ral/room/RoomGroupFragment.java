/*
 * Lists the areas of one group in a vertical RecyclerView, using the areaMap that RoomFragment
 * sets before the page is shown. A local broadcast receiver, registered when the view is created
 * and removed in onDestroy, redraws the whole list whenever the update_areagroup action arrives.
 * RoomFragment sends that action after changing a bean that has no refresh listener of its own.
 */
package com.app.ral.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.ral.R;
import com.app.ral.room.adapter.RoomGroupAdapter;

import java.util.List;
import java.util.Map;

public class RoomGroupFragment extends BaseFragment {

    /**
     * Must be set before onViewCreated; null or empty shows the empty label instead of rows.
     */
    public Map<String, List<AreaGroupBean>> areaMap;

    private RoomGroupAdapter adapter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = getView(R.id.room_listview);
        RecyclerViewLayout.setRecyclerViewVertical(getActivity(), recyclerView);
        adapter = new RoomGroupAdapter(getActivity(), areaMap);
        // The adapter gets the parent fragment's manager rather than this fragment's child
        // manager.
        adapter.fragmentManager = getParentFragmentManager();
        recyclerView.setAdapter(adapter);

        TextView empty_tv = getView(R.id.empty_tv);

        // The action is the package name plus ".update_areagroup", matching what RoomFragment
        // sends.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter(requireActivity().getPackageName() + ".update_areagroup"));
        empty_tv.setVisibility(areaMap == null || areaMap.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                // Redraws every row, since the broadcast does not say which bean changed.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public int getContentView() {
        return R.layout.room_group_layout;
    }
}
