package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.RightDialogFragment;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomDetailActivity;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.LocalControl;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.TestEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.HvacDevices;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static boolean started;
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void openMain() throws Exception {
        if (!started) {
            new HvacDevices().start();
            TestEngine.start(App.instance);
            long deadline = System.currentTimeMillis() + 60000;
            while (ReallinksEventBus.getDevices().get("101").getPropertyMetadataWithId("tempSet").get().getValue() == null
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            started = true;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.viewpager);
    }

    private Fragment page(int index) {
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainActivity.FragmentAdapter) pager.getAdapter()).getItem(index);
    }

    @Test
    public void showsHomeRoomsAndMePages() {
        Map<Class<?>, Fragment> pages = new HashMap<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment fragment = page(i);
            assertTrue(fragment.isAdded() && fragment.getView() != null);
            pages.put(fragment.getClass(), fragment);
        }
        assertEquals(3, pages.size());
        assertTrue(pages.containsKey(HomeFragment.class));

        XTabLayout tabs = pages.get(RoomFragment.class).getView().findViewById(R.id.tabs);
        assertEquals("客厅", ((TextView) tabs.getChildAt(0)).getText().toString());
        TextView gatewayId = pages.get(MeFragment.class).getView().findViewById(R.id.phone_tv);
        assertEquals(LocalControl.getEdgeMac(), gatewayId.getText().toString());
    }

    @Test
    public void roomCardOpensRoomDetail() {
        Fragment rooms = page(1);
        RecyclerView groups = rooms.getView().findViewById(R.id.room_listview);
        RecyclerView cards = groups.getChildAt(0).findViewById(R.id.room_item_listview);
        cards.getChildAt(0).findViewById(R.id.list_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RightDialogFragment dialog = (RightDialogFragment) rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
        Fragment detail = dialog.getChildFragmentManager().getFragments().get(0);
        assertTrue(detail instanceof RoomDetailActivity);
        assertEquals("客厅", ((TextView) detail.getView().findViewById(R.id.title_tv)).getText().toString());
    }
}
