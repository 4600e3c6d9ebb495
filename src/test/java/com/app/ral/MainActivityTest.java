/*
 * Robolectric tests that drive MainActivity's pages, dialogs and right-hand panels over an engine
 * that runs against HvacDevices and the vendor cloud, started once per JVM by startEngine. A test
 * taps or sets a view, or posts an event, and then waits with until for the engine's state, a
 * HvacDevices register or the cloud's stored home to change, or the reverse for values the devices
 * report. Register values are in tenths wherever a temperature is read, so 200 shows as 20.0. The
 * engine, devices and cloud persist between tests, so tests that change the system mode, fan speed
 * or registers put them back, and closePanels closes panels after each test.
 */
package com.app.ral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.app.devlib.app.App;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.util.AppData;
import com.app.devlib.util.ConstData;
import com.app.ral.home.EnergyMonitorFragment;
import com.app.ral.home.FreAirDetailFragment;
import com.app.ral.home.HexDetailFragment;
import com.app.ral.home.HomeFragment;
import com.app.ral.home.HostDetailFragment;
import com.app.ral.home.HotWaterFragment;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.notice.NoticeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomDetailActivity;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.EditorDialog;
import com.app.ral.views.dialogs.LockScreenDialog;
import com.app.ral.views.dialogs.MqttDisDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.mikephil.charting.charts.BarChart;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.TestEngine;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.HvacDevices;

/**
 * The tablet's screens on the engine started with the sample installation and the device stand-in: what a person
 * sees and does on them reaches the engine and the devices' registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static and null only before the first test: its null check guards the one-time start of the
     * devices, cloud and engine.
     */
    private static HvacDevices devices;
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void startEngine() throws Exception {
        // The Android id is set again for every test, before the one-time start, because App reads
        // it when requests are made.
        Gateway.androidId(App.instance);
        if (devices == null) {
            devices = new HvacDevices().start();
            Gateway.startVendorCloud(App.instance);
            // the app's start: Welcome loads the app config and opens the engine
            TestEngine.prepare(App.instance);
            Robolectric.buildActivity(Welcome.class).setup();
            TestEngine.awaitStop();
            until(() -> AppData.appConf != null && ReallinksEventBus.getDevices().get("101").getPropertyMetadataWithId("tempSet").get().getValue() != null
                    && ReallinksEventBus.getDevices().get("5").getPropertyMetadataWithId("hotWaterSwitch").get().getValue() != null);
        }
    }

    /**
     * Closes this test's right-hand panels: they listen on the app-wide LocalBroadcastManager, which outlives the test,
     * and a later close would reach their dead windows.
     */
    @After
    public void closePanels() throws InterruptedException {
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION)
                .putExtra("action", RightDialogFragment.ACTION_CLOSE));
        // Gives the main looper 100 ms to process the broadcast and remove the panels before the
        // next test starts.
        Gateway.idle(100);
    }

    private void open() {
        // A new activity for each call, so a test that calls open twice, as the chart test does,
        // reads the second instance through activity and pager.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.viewpager);
    }

    private Fragment page(int index) {
        // Jumps without animation and idles the looper, so the page's fragment is attached and its
        // view exists before getItem returns it.
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((MainActivity.FragmentAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Runs the main looper beside the engine's threads until the condition holds (60 s at most).
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows 60 s in 200 ms steps of sleep and looper idling, since engine polls and device
        // writes take several cycles.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 60 s");
            }
            Gateway.idle(200);
        }
    }

    private static void systemOff() throws InterruptedException {
        // The switch-off request goes through the engine's pending system data. The wait also
        // covers HvacDevices register (1, 0) reaching 0, so the next test starts with the system
        // truly off.
        ReallinksEventBus.newSysData.setSystemSwitch(false);
        until(() -> !ReallinksEventBus.getSystemSwitch() && devices.register(1, 0) == 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHomeRoomsAndMePages() {
        open();
        Map<Class<?>, Fragment> pages = new HashMap<>();
        // Visits every page the adapter offers. Keying by class shows that the three pages are
        // different fragments, one of each type.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment fragment = page(i);
            assertTrue(fragment.isAdded() && fragment.getView() != null);
            pages.put(fragment.getClass(), fragment);
        }
        assertEquals(3, pages.size());
        assertTrue(pages.containsKey(HomeFragment.class));

        XTabLayout tabs = pages.get(RoomFragment.class).getView().findViewById(R.id.tabs);
        assertEquals("客厅", ((TextView) tabs.getChildAt(0)).getText().toString());
        View me = pages.get(MeFragment.class).getView();
        assertEquals(LocalControl.getEdgeMac(), text(me, R.id.phone_tv));
        // Each of these three entries shows the same toast. The toast is reset first so that every
        // check sees its own click.
        for (int id : new int[]{R.id.editinfo_btn, R.id.feedback_tv, R.id.setting_tv}) {
            ShadowToast.reset();
            me.findViewById(id).performClick();
            assertEquals("一体机版本暂不支持该功能", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void homeShowsTheEngineStateAndAirQualityAndFollowsThem() throws Exception {
        // Mode before switch, both through the engine's pending data; the wait ensures the engine
        // has applied both before the activity reads them.
        ReallinksEventBus.newSysData.setMode(ModeType.DEHUMIDITY);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        until(() -> ReallinksEventBus.getSystemSwitch() && ReallinksEventBus.getCurrentModeType().equal(ModeType.DEHUMIDITY));
        open();
        assertTrue(Gateway.home(activity).contains("模式: 除湿"));
        assertTrue(Gateway.home(activity).contains("空气质量 PM2.5: 12μg/m³"));

        ReallinksEventBus.newSysData.setFanSpeed("highWind");
        devices.setRegister(3, 2, 35);
        until(() -> Gateway.home(activity).contains("风速: 高速") && Gateway.home(activity).contains("空气质量 PM2.5: 35μg/m³"));
        devices.setRegister(3, 2, 12);
        ReallinksEventBus.newSysData.setFanSpeed("lowWind");
        systemOff();
        until(() -> Gateway.home(activity).contains("模式: 关"));

        // the weather the engine posts when the cloud answers
        WeatherInfo weather = new WeatherInfo();
        weather.setTemp("8");
        weather.setCondition("多云");
        weather.setProvince("上海");
        weather.setCity("上海");
        // The weather is posted straight to EventBus; the title bar shows the temperature with a
        // degree sign, and province and city joined by a middle dot.
        EventBusUtil.post(weather);
        until(() -> text(activity.getWindow().getDecorView(), R.id.weather_tv).equals("8°")
                && text(activity.getWindow().getDecorView(), R.id.local_tv).equals("上海·上海"));

        activity.findViewById(R.id.wifi_img).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void modeGridSceneButtonsAndFanBarReachTheDevices() throws Exception {
        open();
        View home = page(0).getView();
        RecyclerView modes = home.findViewById(R.id.mode_listview);
        // The second mode cell turns the system on with that mode: register (1, 0) becomes 1 and
        // register (1, 1) becomes 2.
        modes.getChildAt(1).findViewById(R.id.list_item).performClick();
        until(() -> devices.register(1, 0) == 1 && devices.register(1, 1) == 2);
        // a state message with the fan speed alone keeps the running mode selected
        until(() -> ((ModeAdapter) modes.getAdapter()).getSelectModeIndex() == 1);
        // A null switch together with a fan speed must not clear the mode selection; index 1 has
        // to survive.
        EventBusUtil.post(new SystemStateMessage().setSystemSwitch(null).setFanSpeed("lowWind"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ModeAdapter) modes.getAdapter()).getSelectModeIndex());

        home.findViewById(R.id.leave_home_mode).performClick();
        // the engine empties its mailbox once every controller has the scene: a tap before that is lost
        until(() -> ReallinksEventBus.getScene().equal(SceneType.LEAVEHOME) && ReallinksEventBus.newSysData.getSceneType() == null);
        home.findViewById(R.id.intelligent_mode).performClick();
        until(() -> ReallinksEventBus.getScene().equal(SceneType.AUTO));

        SeekBar fan = home.findViewById(R.id.windspeed_seekbar);
        fan.setProgress(2);
        // SeekBar.setProgress reports the change as not coming from the user, so the listener is
        // called again with fromUser true, as a drag would. Progress 2 maps to high speed and
        // register (2, 4) = 3.
        shadowOf(fan).getOnSeekBarChangeListener().onProgressChanged(fan, 2, true);
        until(() -> "highWind".equals(ReallinksEventBus.getSystemState().getFanSpeed()) && devices.register(2, 4) == 3);

        // the selected mode again: confirm turning the system off
        modes.getChildAt(1).findViewById(R.id.list_item).performClick();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认关闭系统吗？", text(confirm.getWindow().getDecorView(), R.id.content_tv));
        confirm.findViewById(R.id.right_tv).performClick();
        until(() -> !ReallinksEventBus.getSystemSwitch() && devices.register(1, 0) == 0);
        ReallinksEventBus.newSysData.setFanSpeed("lowWind");
    }

    @Test
    public void deviceCardsShowLiveValuesTakeParametersAndSwitchHotWater() throws Exception {
        // without an air-quality sensor every report goes to the device cards
        Device sensor = ReallinksEventBus.extendController.getDevices().remove("3");
        try {
            open();
            HomeFragment home = (HomeFragment) page(0);
            // the electricity chart, then the host, hot-water, fresh-air and heat-exchanger cards
            assertEquals(5, ((ViewPager) home.getView().findViewById(R.id.viewPager_more)).getAdapter().getCount());
            View host = fragment(home, HostDetailFragment.class).getView();
            RecyclerView rows = host.findViewById(R.id.more_detail_list);
            assertEquals("18.2", text(rows.getChildAt(1), R.id.value_tv));
            // 200 in register (1, 2) reads 20.0 on row 1, then 182 restores the 18.2 shown before.
            devices.setRegister(1, 2, 200);
            until(() -> text(rows.getChildAt(1), R.id.value_tv).equals("20.0"));
            devices.setRegister(1, 2, 182);

            // the cooling supply target: a whole number is written, anything else refused
            rows.getChildAt(4).findViewById(R.id.icon_setting).performClick();
            EditorDialog editor = (EditorDialog) ShadowDialog.getLatestDialog();
            ((TextView) editor.findViewById(R.id.editor_tv)).setText("7.5");
            editor.findViewById(R.id.right_tv).performClick();
            assertEquals("输入参数不符合要求，请仔细检查", ShadowToast.getTextOfLatestToast());
            rows.getChildAt(4).findViewById(R.id.icon_setting).performClick();
            editor = (EditorDialog) ShadowDialog.getLatestDialog();
            ((TextView) editor.findViewById(R.id.editor_tv)).setText("8");
            editor.findViewById(R.id.right_tv).performClick();
            until(() -> devices.register(1, 5) == 8 || devices.register(1, 6) == 8);

            View hotWater = fragment(home, HotWaterFragment.class).getView();
            hotWater.findViewById(R.id.device_switch_bt).performClick();
            // Both the write to register (5, 0) and the button's background must follow, so the
            // card reflects the device's new state.
            until(() -> devices.register(5, 0) == 1
                    && shadowOf(hotWater.findViewById(R.id.device_switch_bt).getBackground()).getCreatedFromResId() == R.mipmap.intelligent_mode_on);
        } finally {
            ReallinksEventBus.extendController.getDevices().put("3", sensor);
        }
    }

    @Test
    public void electricityChartShowsTheDailyRecord() throws Exception {
        // a damaged record leaves the chart empty
        FileUtils.writeStringToFile(new File(ReallinksEventBus.getPath() + "temp/elecRecord"), "{\"datas\":[{\"time\"", StandardCharsets.UTF_8);
        open();
        assertEquals(null, fragment((HomeFragment) page(0), EnergyMonitorFragment.class).getView().<BarChart>findViewById(R.id.chart).getData());

        FileUtils.writeStringToFile(new File(ReallinksEventBus.getPath() + "temp/elecRecord"),
                "{\"datas\":[{\"time\":\"12-09\",\"value\":12.5},{\"time\":\"12-10\",\"value\":9.8}],\"lastEnergyValue\":1222.0}", StandardCharsets.UTF_8);
        open();
        BarChart chart = fragment((HomeFragment) page(0), EnergyMonitorFragment.class).getView().findViewById(R.id.chart);
        assertEquals(2, chart.getData().getEntryCount());
        assertEquals(12.5f, chart.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0.001f);

        // the meter's own page: a period the cloud can't answer clears the bars of the last one
        View meter = shown(panel("com.app.ral.room.EnergyMonitorFragment"));
        BarChart bars = meter.findViewById(R.id.chart);
        until(() -> bars.getData() != null);
        Gateway.vendorCloud.close();
        try {
            meter.findViewById(R.id.tv_year).performClick();
            until(() -> bars.getData() == null);
        } finally {
            Gateway.vendorCloud.start();
        }
    }

    @Test
    public void roomsPageJumpsToAnAreaAndSwitchesARoomFromItsCard() throws Exception {
        open();
        Fragment rooms = page(1);
        ViewPager areas = rooms.getView().findViewById(R.id.viewpager);
        // The jump button opens a popup listing the areas; tapping entry 1 must move the area
        // pager to page 1.
        rooms.getView().findViewById(R.id.morerom_btn).performClick();
        RecyclerView jump = popupList();
        jump.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, areas.getCurrentItem());

        areas.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        View card = firstCard(rooms.getView());
        assertEquals("客厅", text(card, R.id.room_title_tv));
        // The first card's status button turns room register (11, 0) on directly; turning it off
        // goes through a confirm dialog.
        card.findViewById(R.id.img_status).performClick();
        until(() -> devices.register(11, 0) == 1);
        firstCard(rooms.getView()).findViewById(R.id.img_status).performClick();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.right_tv).performClick();
        until(() -> devices.register(11, 0) == 0);

        // Register (11, 3) = 231 is 23.1 in tenths; only the prefix is compared, leaving the
        // card's unit free. 225 is put back afterwards.
        devices.setRegister(11, 3, 231);
        until(() -> text(firstCard(rooms.getView()), R.id.room_temp_tv).startsWith("23.1"));
        devices.setRegister(11, 3, 225);
    }

    @Test
    public void roomDetailSetsTemperatureModeAndFanSpeedAndFollowsTheDevice() throws Exception {
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        ReallinksEventBus.newSysData.setSystemSwitch(true);
        until(() -> ReallinksEventBus.getSystemSwitch() && devices.register(11, 1) == 2);
        // a set temperature without a unit: the dial shows the number by its kind
        Device room = ReallinksEventBus.getDevices().get("101");
        ((NumberType<?>) room.getPropertyMetadataWithId("tempSet").get().getMetaDataType()).setUnit(null);
        open();
        Fragment rooms = page(1);
        firstCard(rooms.getView()).findViewById(R.id.list_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The card opens a RightDialogFragment tagged roomDetailDialog whose only child is the
        // room detail page.
        RightDialogFragment dialog = (RightDialogFragment) rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
        RoomDetailActivity detail = (RoomDetailActivity) dialog.getChildFragmentManager().getFragments().get(0);
        View view = detail.getView();
        assertEquals("客厅", text(view, R.id.title_tv));

        int set = devices.register(11, 2);
        view.findViewById(R.id.btn_add).performClick();
        view.findViewById(R.id.btn_add).performClick();
        // Each add press raises 0.5°, so two presses make one degree: with set = 220 the dial
        // reads (230/10f) = 23.0, shown as 23 after .0 is removed, and the register must reach
        // 230.
        assertEquals(String.valueOf((set + 10) / 10f).replace(".0", ""), text(view, R.id.degress_tv));
        until(() -> devices.register(11, 2) == set + 10);
        // a change made elsewhere (another client's write) shows on the dial
        Controller.controlNumTypeProperty(room, room.getPropertyMetadataWithId("tempSet").get(), 22);
        until(() -> devices.register(11, 2) == 220 && text(view, R.id.degress_tv).equals("22"));
        // the bedroom's report leaves the living room's dial as it is
        int bedroom = devices.register(12, 2);
        devices.setRegister(12, 2, 285);
        until(() -> Double.valueOf(28.5).equals(((Number) ReallinksEventBus.getDevices().get("201").getPropertyMetadataWithId("tempSet").get().getValue()).doubleValue()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22", text(view, R.id.degress_tv));
        devices.setRegister(12, 2, bedroom);

        // the device reports its modes; in heating the mode control offers the heating modes
        devices.setRegister(11, 1, 1);
        until(() -> text(view, R.id.roomode_tv).equals("制冷"));
        devices.setRegister(11, 1, 2);
        until(() -> text(view, R.id.roomode_tv).equals("制热"));
        view.findViewById(R.id.roommode_layout).performClick();
        RecyclerView modes = popupList();
        modes.getChildAt(1).findViewById(R.id.mode_item).performClick();
        until(() -> devices.register(11, 1) == 3);

        // a touch that ends at the far end of the fan bar: high speed
        View fan = view.findViewById(R.id.windspeed_progress);
        // An ACTION_UP at x = 10000, far past the bar's width, counts as the far end: register
        // (11, 5) becomes 3.
        shadowOf(fan).getOnTouchListener().onTouch(fan, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 0, 0));
        until(() -> devices.register(11, 5) == 3);

        int on = devices.register(11, 0);
        view.findViewById(R.id.room_status_btn).performClick();
        // 1 − on toggles: a room that was off must turn on, and a room that was on must turn off.
        until(() -> devices.register(11, 0) == 1 - on);
        ((NumberType<?>) room.getPropertyMetadataWithId("tempSet").get().getMetaDataType()).setUnit("°C");

        // in ventilation the rooms take the system's mode, and a room's detail opens showing it
        closePanels();
        ReallinksEventBus.newSysData.setMode(ModeType.VENTILATE);
        // In ventilation the engine writes 5 to the room's mode register, and a newly opened
        // detail shows the ventilation label.
        until(() -> devices.register(11, 1) == 5);
        firstCard(rooms.getView()).findViewById(R.id.list_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (RightDialogFragment) rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
        detail = (RoomDetailActivity) dialog.getChildFragmentManager().getFragments().get(0);
        assertEquals("通风", text(detail.getView(), R.id.roomode_tv));
        systemOff();
    }

    @Test
    public void homeCardsAndNoticeTabsComeBackWhenTheActivityIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A notice panel is opened before recreate, so the restored activity must bring back its
        // tabs as well as the home cards.
        panel("com.app.ral.notice.NoticeActivity");
        controller.recreate();
        activity = controller.get();
        Gateway.idle(500);
        assertEquals("空气源热泵", text(restored(HostDetailFragment.class).get(0).getView(), R.id.title_tv));
        assertEquals("新风机", text(restored(FreAirDetailFragment.class).get(0).getView(), R.id.title_tv));
        assertEquals("板式换热器", text(restored(HexDetailFragment.class).get(0).getView(), R.id.title_tv));
        assertEquals(1, restored(EnergyMonitorFragment.class).size());
        // the second tab lists the notices, not the system messages
        View notices = restored(NoticeFragment.class).get(1).getView();
        until(() -> noticeTitles(notices).contains("滤网提醒"));
    }

    /**
     * The fragments of a type that the recreated activity holds, at any depth.
     */
    private <T extends Fragment> List<T> restored(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Breadth-first walk: children are appended to the same list and all.size() is read on
        // each pass, so nested fragments are visited too. Only fragments that have a view count.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i)) && all.get(i).getView() != null) {
                found.add(type.cast(all.get(i)));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return found;
    }

    @Test
    public void menuAndSwipeMoveBetweenPagesAndBackAsksForASecondPress() {
        open();
        activity.findViewById(R.id.btn_menu).performClick();
        RecyclerView menu = popupList();
        // Menu item 2 moves the pager to page 2; a plain setCurrentItem stands for the swipe.
        menu.getChildAt(2).findViewById(R.id.menu_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // A first back press only shows the press-again toast and leaves the activity running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockScreenAndMqttDisconnectedDialogsComeAndGo() {
        open();
        // The plain strings disconnect, reconnect and lockScreen posted on EventBus are what
        // MainActivity reacts to with these dialogs.
        EventBus.getDefault().post("disconnect");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MqttDisDialog && ShadowDialog.getLatestDialog().isShowing());
        EventBus.getDefault().post("reconnect");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // what the idle timer posts after 5 minutes without a touch
        EventBus.getDefault().post("lockScreen");
        shadowOf(Looper.getMainLooper()).idle();
        LockScreenDialog lock = (LockScreenDialog) ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        lock.findViewById(R.id.btn_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isShowing());
    }

    @Test
    public void aNewerAppIsOfferedThenDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "ral 1.1.1".getBytes(StandardCharsets.UTF_8);
        Gateway.vendorCloud.release(111, "修复了若干问题", apk);
        open();
        until(() -> ShadowDialog.getLatestDialog() instanceof VersionUpGradeDialog);
        // Once the offer is on screen the cloud's release is set back to 110 with no file, while
        // the dialog already shown keeps 111's notes, as the next assertion checks.
        Gateway.vendorCloud.release(110, "", new byte[0]);
        VersionUpGradeDialog upgrade = (VersionUpGradeDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复了若干问题", text(upgrade.getWindow().getDecorView(), R.id.content_tv));

        // the download bears the installed app's signature
        File download = new File(activity.getExternalFilesDir(null), "ral-111.apk");
        PackageInfo archive = new PackageInfo();
        // The installed package and the downloaded archive get the same signature, so the download
        // counts as the installed app's; the storage permission is granted before the tap.
        archive.signatures = new Signature[]{new Signature("c0ffee")};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = archive.signatures;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
        shadowOf(App.instance).grantPermissions(ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE);
        upgrade.findViewById(R.id.right_tv).performClick();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the started intent. The wait skips intents
        // that are not ACTION_VIEW until the installer view is started through the app's file
        // provider.
        until(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("com.app.ral_global_pad.fileProvider", install[0].getData().getAuthority());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(download));
    }

    @Test
    public void aboutUsShowsTheCloudsPageUntilClosed() throws Exception {
        open();
        Fragment me = page(2);
        me.getView().findViewById(R.id.aboutus_tv).performClick();
        Gateway.idle(100);
        RightDialogFragment panel = (RightDialogFragment) me.getChildFragmentManager().findFragmentByTag("WebContentActivity");
        WebView web = panel.getView().findViewById(R.id.webview);
        assertEquals("https://api.vendor.example/pages/about.html", shadowOf(web).getLastLoadedUrl());
        // back with no page stacked inside the panel leaves it as it is
        panel.onBackPressed();
        assertTrue(panel.isAdded());
        panel.getView().findViewById(R.id.close_btn).performClick();
        Gateway.idle(100);
        assertFalse(panel.isAdded());
    }

    @Test
    public void smartHomeCardShowsTheCloudsDeviceAndEachKindOfRowSendsACommand() throws Exception {
        open();
        Fragment rooms = page(1);
        ListView rows = smartHomeDetail(rooms);
        rows.getChildAt(1).performClick();
        // Row 1 toggles the cloud's switch property; cloudProperty reads it from the cloud's
        // stored home.
        until(() -> cloudProperty("switch").asBoolean());

        // the enum pop scrolled to its last choice (rows recycled)
        rows.getChildAt(2).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // At 30 px high the choice list shows only a few rows. Ten 29 px scrolls recycle them, so
        // the clicked view is looked up as position 2 minus the first visible position.
        layout(choices, 30);
        for (int i = 0; i < 10; i++) {
            choices.scrollListBy(29);
        }
        choices.performItemClick(choices.getChildAt(2 - choices.getFirstVisiblePosition()), 2, 2);
        until(() -> cloudProperty("workMode").asText().equals("night"));

        rows.getChildAt(3).performClick();
        EditorDialog editor = (EditorDialog) ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.editor_tv)).setText("90");
        editor.findViewById(R.id.right_tv).performClick();
        until(() -> cloudProperty("countdown").asInt() == 90);

        // Row 4 is a grid of fields; field 1 opens an editor, and its 45 ends up as minutes inside
        // the timer JSON.
        GridView fields = rows.getChildAt(4).findViewById(R.id.gridView);
        fields.performItemClick(fields.getChildAt(1), 1, 1);
        editor = (EditorDialog) ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.editor_tv)).setText("45");
        editor.findViewById(R.id.right_tv).performClick();
        until(() -> cloudProperty("timer").asText().contains("\"minutes\":45"));

        // opened again, the rows show what the cloud now holds
        rows.getRootView().findViewById(R.id.close_btn).performClick();
        // Reopening fetches the rows again, so the enum row shows the night label and the number
        // row starts with 90.
        ListView again = smartHomeDetail(rooms);
        assertEquals("夜间", text(again.getChildAt(2), R.id.content));
        assertTrue(text(again.getChildAt(3), R.id.content).startsWith("90"));
    }

    @Test
    public void settingsOpenTheHelpPageChangeThePasswordAndLogOut() throws Exception {
        open();
        RightDialogFragment panel = panel("com.app.ral.me.SettingActivity");
        shown(panel).findViewById(R.id.help_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The help link opens in a web view inside the same panel, with the URL from the loaded
        // app config; back returns to the settings page.
        assertEquals(AppData.appConf.helpUrl, shadowOf((WebView) shown(panel).findViewById(R.id.webview)).getLastLoadedUrl());
        shown(panel).findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the password page: its checks, then the change
        shown(panel).findViewById(R.id.modifypwd_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pwd = shown(panel);
        ((TextView) pwd.findViewById(R.id.oldpwd_edittext)).setText("123456");
        ((TextView) pwd.findViewById(R.id.newpwd_edittext)).setText("12345");
        ((TextView) pwd.findViewById(R.id.confirm_newpwd_edittext)).setText("12345");
        // The client-side checks come before any request: a five-digit new password gives the
        // invalid-password toast, and a mismatched confirmation gives the mismatch toast.
        pwd.findViewById(R.id.commit_btn).performClick();
        assertEquals(activity.getString(R.string.unvalid_pwd), ShadowToast.getTextOfLatestToast());
        ((TextView) pwd.findViewById(R.id.newpwd_edittext)).setText("654321");
        ((TextView) pwd.findViewById(R.id.confirm_newpwd_edittext)).setText("654320");
        pwd.findViewById(R.id.commit_btn).performClick();
        assertEquals(activity.getString(R.string.new_confirm_diff), ShadowToast.getTextOfLatestToast());
        ((TextView) pwd.findViewById(R.id.confirm_newpwd_edittext)).setText("654321");
        pwd.findViewById(R.id.commit_btn).performClick();
        until(() -> Gateway.vendorCloud.home().path("account").path("password").asText().equals("654321"));

        // a refusal that arrives once the panel is closed is dropped
        RightDialogFragment refusing = panel("com.app.ral.me.SettingActivity");
        shown(refusing).findViewById(R.id.modifypwd_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View wrong = shown(refusing);
        ((TextView) wrong.findViewById(R.id.oldpwd_edittext)).setText("000000");
        ((TextView) wrong.findViewById(R.id.newpwd_edittext)).setText("654322");
        ((TextView) wrong.findViewById(R.id.confirm_newpwd_edittext)).setText("654322");
        // The wrong old password is sent and the panel dismissed at once. The test waits for the
        // cloud to receive the request, then idles a second so the refusal arrives after the panel
        // is gone.
        int asked = Gateway.vendorCloud.received("/system/user/updatePwd").size();
        wrong.findViewById(R.id.commit_btn).performClick();
        refusing.dismiss();
        until(() -> Gateway.vendorCloud.received("/system/user/updatePwd").size() > asked);
        Gateway.idle(1000);

        shown(panel("com.app.ral.me.SettingActivity")).findViewById(R.id.logout_tv).performClick();
        // Logout asks for confirmation; the right-hand button sends loginOut to the cloud.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        until(() -> !Gateway.vendorCloud.received("/system/passport/loginOut").isEmpty());
    }

    @Test
    public void profileFeedbackAndNoticePagesReachTheCloud() throws Exception {
        open();
        RightDialogFragment panel = panel("com.app.ral.me.EditInfoActivity");
        View info = shown(panel);
        until(() -> text(info, R.id.nickname_edittext).equals("主人"));
        ((TextView) info.findViewById(R.id.nickname_edittext)).setText("小明");
        info.findViewById(R.id.commit_tv).performClick();
        // A successful save updates the cloud's nickname and also closes the panel.
        until(() -> Gateway.vendorCloud.home().path("account").path("profile").path("userNickname").asText().equals("小明") && !panel.isAdded());

        // a change answered once the panel is closed is dropped
        RightDialogFragment closed = panel("com.app.ral.me.EditInfoActivity");
        View early = shown(closed);
        until(() -> text(early, R.id.nickname_edittext).equals("小明"));
        ((TextView) early.findViewById(R.id.nickname_edittext)).setText("小红");
        // Counted before the commit, so the wait sees this edit request; the panel is dismissed
        // before the answer can come back.
        int edits = Gateway.vendorCloud.received("/system/user/edit").size();
        early.findViewById(R.id.commit_tv).performClick();
        closed.dismiss();
        until(() -> Gateway.vendorCloud.received("/system/user/edit").size() > edits);
        Gateway.idle(1000);

        // the avatar: picked once the storage permission is granted, cropped and uploaded (the results reach the panel's page)
        View avatarInfo = shown(panel("com.app.ral.me.EditInfoActivity"));
        avatarInfo.findViewById(R.id.avatar_imgview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_photo_tv).performClick();
        shadowOf(App.instance).grantPermissions(ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE);
        // Request code 101 with both results granted resumes the photo pick; the result then hands
        // back the PNG's file URI, which is cropped and uploaded.
        activity.onRequestPermissionsResult(101, ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        until(() -> Gateway.vendorCloud.home().path("account").path("profile").path("avatar").asText().contains("avatar-"));

        RightDialogFragment feedbackPanel = panel("com.app.ral.me.FeedBackActivity");
        View feedback = shown(feedbackPanel);
        ((TextView) feedback.findViewById(R.id.feedback_phone_edittext)).setText("1380000");
        ((TextView) feedback.findViewById(R.id.feedback_edittext)).setText("新风机有异响");
        feedback.findViewById(R.id.commit_btn).performClick();
        // A seven-digit phone number is refused with a toast before anything is sent.
        assertEquals(activity.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());
        ((TextView) feedback.findViewById(R.id.feedback_phone_edittext)).setText("13800000000");
        RecyclerView images = feedback.findViewById(R.id.images_listview);
        // Laid out so that the image list has children; child 0 opens the picker, whose result
        // lists one picture path.
        layout(images, 300);
        images.getChildAt(0).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectItems", new ArrayList<>(List.of(picture().getPath()))));
        feedback.findViewById(R.id.commit_btn).performClick();
        until(() -> Gateway.vendorCloud.received("/system/app/feedback").stream().anyMatch(body -> new String(body, StandardCharsets.UTF_8).contains("新风机有异响")) && !feedbackPanel.isAdded());
        List<byte[]> feedbacks = Gateway.vendorCloud.received("/system/app/feedback");
        String sent = new String(feedbacks.get(feedbacks.size() - 1), StandardCharsets.UTF_8);
        // The attachment id must equal the number of images the cloud has received so far: after
        // three uploads, attachIds must be "3".
        assertTrue(sent, sent.contains("\"attachIds\":\"" + Gateway.vendorCloud.received("/system/app/upImg").size() + "\""));

        View notices = shown(panel("com.app.ral.notice.NoticeActivity"));
        // The notice panel must list both a system-upgrade notice and the filter notice across its
        // tabs.
        until(() -> noticeTitles(notices).contains("系统升级") && noticeTitles(notices).contains("滤网提醒"));
    }

    private static File picture() throws IOException {
        File picture = new File(App.instance.getCacheDir(), "picture.png");
        // A 40×30 RGB image, all black since new pixels are zero, written as PNG to the cache
        // directory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    private JsonNode cloudProperty(String id) {
        // Jackson's path returns a missing node rather than null, and that node reads as false, ""
        // or 0, so the waits keep polling until the property exists.
        return Gateway.vendorCloud.home().path("smartHome").path("601").path("properties").path(id);
    }

    /**
     * Opens the smart plug's card on the rooms page and waits for its rows from the cloud, laid out.
     */
    private ListView smartHomeDetail(Fragment rooms) throws InterruptedException {
        // The plug's card is found by its title anywhere in the rooms page; tapping it opens the
        // shared roomDetailDialog panel.
        View card = find(rooms.getView(), view -> view.getId() == R.id.list_item && text(view, R.id.room_title_tv).equals("智能插座"));
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RightDialogFragment panel = (RightDialogFragment) rooms.getChildFragmentManager().findFragmentByTag("roomDetailDialog");
        ListView rows = panel.getView().findViewById(R.id.listView);
        until(() -> rows.getAdapter() != null && text(panel.getView(), R.id.title_tv).equals("智能插座"));
        // 1200 px high is enough for all the rows to exist as children, which the tests read by
        // index.
        layout(rows, 1200);
        return rows;
    }

    /**
     * A page that the right-hand panel opens by its class name.
     */
    private RightDialogFragment panel(String path) {
        // fragment_path names the page class the panel shows. The tag is the same path, and idling
        // runs the commit so the page exists on return.
        RightDialogFragment panel = new RightDialogFragment();
        Bundle args = new Bundle();
        args.putString("fragment_path", path);
        panel.setArguments(args);
        panel.show(activity.getSupportFragmentManager(), path);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    private static View shown(RightDialogFragment panel) {
        // Returns the first child page that is not hidden, which is the page on top of the panel's
        // stack; it throws when every page is hidden.
        for (Fragment fragment : panel.getChildFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment.getView();
            }
        }
        throw new IllegalStateException("no page shown");
    }

    /**
     * The titles on both tabs of the notice page (the pager keeps both), each list laid out.
     */
    private static String noticeTitles(View notices) {
        // The predicate always returns false, so find visits every view. Each notice list is laid
        // out to create its rows, and the titles are joined with no separator, so callers check
        // with contains.
        layout(notices, 1200);
        StringBuilder titles = new StringBuilder();
        find(notices, view -> {
            if (view.getId() == R.id.notice_listview) {
                layout(view, 1200);
            } else if (view.getId() == R.id.title_tv) {
                titles.append(((TextView) view).getText());
            }
            return false;
        });
        return titles.toString();
    }

    /**
     * Lays a view out as a window would, 600 wide.
     */
    private static void layout(View view, int height) {
        // Exact measure specs give the view exactly 600 px of width and the given height, whatever
        // its layout parameters ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, height);
    }

    private static View find(View root, Predicate<View> match) {
        // Depth-first and pre-order: the root is tested first, then each child in order, and the
        // first match wins; null means none matched.
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A popup's list, laid out as the window would.
     */
    private static RecyclerView popupList() {
        // The latest popup's content is laid out so its rows exist; the popups this test opens all
        // use the room_listview id for their list.
        View content = shadowOf(App.instance).getLatestPopupWindow().getContentView();
        layout(content, 1200);
        return content.findViewById(R.id.room_listview);
    }

    private static <T extends Fragment> T fragment(HomeFragment home, Class<T> type) {
        // Searches only HomeFragment's direct child fragments and throws when no card of that type
        // is attached.
        for (Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName());
    }

    private static View firstCard(View rooms) {
        RecyclerView groups = rooms.findViewById(R.id.room_listview);
        // The first area group's first card. Both lists must already be laid out, otherwise
        // getChildAt returns null.
        RecyclerView cards = groups.getChildAt(0).findViewById(R.id.room_item_listview);
        return cards.getChildAt(0);
    }
}
