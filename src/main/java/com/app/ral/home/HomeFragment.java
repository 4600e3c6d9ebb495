/*
 * Drives the home screen: logo and weather, an air-quality grid, a four-column mode grid, a
 * wind-speed seek bar with a spinning fan icon, two scene buttons, and a pager of detail pages for
 * each device plus an optional energy chart. onViewCreated registers with the event bus, binds
 * every view, builds the pager pages, then paints the first state through refreshData and
 * refreshWeather. After that, @Subscribe handlers merge incoming state into systemState and redraw
 * it on the UI thread. Device messages go to the detail page whose device id matches. A background
 * thread appends a daily energy reading to energyBean and saves it to a file.
 */
package com.app.ral.home;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.EnergyBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.FileUtil;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.QuickFragmentPageAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    private TextView weather_tv;
    private TextView weather_desc_tv;
    private ImageView temp_img;
    private TextView local_tv;
    private TextView humidity_tv;
    private TextView pm_tv;
    private TextView air_tv;
    private RecyclerView mode_listview;
    private ModeAdapter modeAdapter;

    private TextView windspeed_tv;
    private TextView air_empty;
    private SeekBar windspeed_seekbar;
    private ImageView windspeed_img;
    private AirQualityAdapter qualityAdapter;

    private ImageView intelligent_img;
    private ImageView leave_home_img;

    /**
     * Swapped for the passed object by refreshData(state). From then on, the bus handlers and
     * changeScene write into whichever instance was last supplied.
     */
    private SystemStateBean systemState = new SystemStateBean();//所有集中在首页共用的数据都在这里

    /**
     * Holds the rolling list of daily consumption points and the last meter reading. It is loaded
     * from the elecRecord file, mutated by the monitor thread, and written back to the file with
     * Gson.
     */
    private final EnergyBean energyBean = new EnergyBean();

    /**
     * Lists the pager pages in order: the energy page if present, then host, hot-water, fresh-air
     * and hex device pages. The message handlers also walk this list to find the page for a device
     * id.
     */
    private final ArrayList<BaseFragment> moreDetailViewlist = new ArrayList<>();

    private EnergyMonitorFragment energyMonitorFragment;

    /**
     * At most one monitor thread is kept: any earlier one is interrupted before a new one starts,
     * and again in onDestroy.
     */
    private Thread energyMonitorTask;

    public HomeFragment() {
    }

    /**
     * Lets the caller hand in a state object that is already filled, so the first refreshData
     * shows real values.
     */
    public HomeFragment(SystemStateBean systemState) {
        this.systemState = systemState;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBusUtil.register(this);
        ImageView logoImg = (ImageView) getView(R.id.logo_img);
        logoImg.getLayoutParams().width = getViewWidth(272);
        logoImg.getLayoutParams().height = getViewHeight(90);
        // A null or empty stored logo URL falls back to the bundled icon. The same icon is also
        // the error image when the URL fails to load.
        String logoUrl = SharedPrefUtils.obtainData(getActivity(), "appLogo", null);
        if (TextUtils.isEmpty(logoUrl)) {
            Glide.with(requireActivity()).load(R.mipmap.icon_logo).into(logoImg);
        } else {
            Glide.with(requireActivity()).load(logoUrl).error(R.mipmap.icon_logo).override(getViewWidth(272), getViewHeight(90)).into(logoImg);
        }
        weather_tv = (TextView) getView(R.id.weather_tv);
        weather_desc_tv = (TextView) getView(R.id.weather_desc_tv);
        temp_img = (ImageView) getView(R.id.temp_img);
        local_tv = (TextView) getView(R.id.local_tv);
        humidity_tv = (TextView) getView(R.id.humidity_tv);
        pm_tv = (TextView) getView(R.id.pm_tv);
        pm_tv = (TextView) getView(R.id.pm_tv);
        air_tv = (TextView) getView(R.id.air_tv);
        ImageView imageView = (ImageView) getView(R.id.bg_img);
        Glide.with(requireActivity()).load(R.mipmap.bg_main).transform(new CenterCrop(), new RoundedCorners(Utils.dip2px(requireActivity(), 10.0F))).into(imageView);
        mode_listview = (RecyclerView) getView(R.id.mode_listview);
        // Four columns, so each row of modes holds positions 0–3, 4–7 and so on.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), mode_listview, 4);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);
        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                // Only positions where position % 4 == 0 get a 10 dp right inset. With four
                // columns these are 0, 4, 8…, the first cell of each row; all other cells get 0.
                outRect.right = ((position % 4) == 0) ? Utils.dip2px(requireActivity(), 10.0F) : 0;
            }
        });
        windspeed_tv = (TextView) getView(R.id.windspeed_tv);
        windspeed_img = (ImageView) getView(R.id.windspeed_img);
        // Index 0 is only a placeholder until refreshData applies the real fan speed.
        windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(0));
        windspeed_img.startAnimation(initAnim());
        air_empty = (TextView) getView(R.id.air_empty);
        windspeed_seekbar = (SeekBar) getView(R.id.windspeed_seekbar);
        windspeed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a command. resetWindSpeed calls setProgress with fromUser
                // false, so applying device state does not echo back to the device.
                if (fromUser) {
                    LocalControl.getInstance().changeWindSpeed(RalConstData.WIND_SPEED_VALUE.get(progress));
                    windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(progress));
                    if (windspeed_img.getAnimation() != null) {
                        // Higher speed spins faster: progress 0 gives 3000 ms per turn, 1 gives
                        // 2000 ms, 2 gives 1000 ms. This matches the (3 - i) * 1000 used in
                        // resetWindSpeed.
                        windspeed_img.getAnimation().setDuration(3000 - progress * 1000L);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        RecyclerView listView = (RecyclerView) getView(R.id.airinfo_listview);
        listView.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), listView, 2);
        Point point = new Point();
        requireActivity().getWindowManager().getDefaultDisplay().getSize(point);
        qualityAdapter = new AirQualityAdapter(getActivity());
        listView.setAdapter(qualityAdapter);
        intelligent_img = (ImageView) getView(R.id.intelligent_img);
        leave_home_img = (ImageView) getView(R.id.leave_home_img);
        // Chained assignment gives both scene images the same scaled size.
        intelligent_img.getLayoutParams().width = leave_home_img.getLayoutParams().width = getViewWidth(108);
        intelligent_img.getLayoutParams().height = leave_home_img.getLayoutParams().height = getViewHeight(50);
        // Clicks are routed to this fragment's onClick, which tells the views apart by id.
        getView(R.id.intelligent_mode).setOnClickListener(this);
        getView(R.id.leave_home_mode).setOnClickListener(this);
        getView(R.id.wifi_img).setOnClickListener(this);
        //更多详情
        ViewPager viewPager = (ViewPager) getView(R.id.viewPager_more);
        CircleIndicator circleIndicator = (CircleIndicator) getView(R.id.circle_indicator);
        //  详情(电量)
        if (LocalControl.getInstance().checkEnergyIsContain()) {
            // The stored JSON is read through the keys "datas" (an array of time/value objects)
            // and "lastEnergyValue". These match the energyBean field names the monitor thread
            // writes back.
            String content = FileUtil.readFile(LocalControl.getInstance().getTempPath() + "elecRecord", "UTF-8");
            final ArrayList<TempTendBean> datas = new ArrayList<>();
            try {
                // Empty content skips parsing, so energyBean.datas becomes an empty list and
                // lastEnergyValue is left alone.
                if (!content.isEmpty()) {
                    JSONObject jsonObj = new JSONObject(content);
                    JSONArray jsonArray = jsonObj.getJSONArray("datas");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        TempTendBean tempTendBean = new TempTendBean();
                        tempTendBean.time = obj.getString("time");
                        tempTendBean.value = BigDecimal.valueOf(obj.getDouble("value")).floatValue();
                        datas.add(tempTendBean);
                    }
                    energyBean.lastEnergyValue = BigDecimal.valueOf(jsonObj.getDouble("lastEnergyValue")).doubleValue();
                }
                // The same list object goes to energyBean and to the chart page. If parsing throws
                // partway, this line is skipped and energyBean.datas keeps what it held before,
                // while the page still gets the items parsed so far.
                energyBean.datas = datas;
            } catch (JSONException e) {
                XLog.e("read elecRecord failure, exception->", e);
            } finally {
                // The finally block creates the monitor thread and the energy page even when the
                // record file is corrupt.
                startEnergyMonitorTask();
                energyMonitorFragment = new EnergyMonitorFragment(datas);
                moreDetailViewlist.add(energyMonitorFragment);
            }
        }
        //  详情(各设备)
        LocalControl.getInstance().getHostDevices()
                .forEach(item -> moreDetailViewlist.add(new HostDetailFragment(item.getDeviceId(), item.getProductName())));
        LocalControl.getInstance().getHotWaterDevices()
                .forEach(item -> moreDetailViewlist.add(new HotWaterFragment(item.getDeviceId(), item.getProductName())));
        LocalControl.getInstance().getFreAirDevices()
                .forEach(item -> moreDetailViewlist.add(new FreAirDetailFragment(item.getDeviceId(), item.getProductName())));
        LocalControl.getInstance().getHexDevices()
                .forEach(item -> moreDetailViewlist.add(new HexDetailFragment(item.getDeviceId(), item.getProductName())));
        viewPager.setAdapter(new QuickFragmentPageAdapter<>(getChildFragmentManager(), moreDetailViewlist));
        // Keeps every page retained when swiped off screen; for example, five pages give a limit
        // of 4.
        viewPager.setOffscreenPageLimit(moreDetailViewlist.size() - 1);
        circleIndicator.setViewPager(viewPager);
        circleIndicator.setBackgroundResource(R.drawable.bg_more_detail_shadow_round);
        // Shows the current state and cached weather once the views are bound. A null weather
        // result makes refreshWeather return without changes.
        refreshData();
        refreshWeather(OthersManage.getInfo());//初始加载天气
    }

    private RotateAnimation initAnim() {
        // Rotates a full turn about the view's centre.
        RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        // 3000 ms matches progress 0 in the seek bar formula. resetWindSpeed and the seek bar
        // later shorten it.
        animation.setDuration(3000);//设置动画持续时间
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数
        animation.setStartOffset(10);
        return animation;
    }

    @Subscribe
    public void refreshWeather(WeatherInfo bean) {
        if (bean == null) {
            return;
        }
        WeatherBean weatherBean = new WeatherBean();
        weatherBean.aqiLevel = bean.getAqiLevel();
        weatherBean.area = bean.getArea();
        weatherBean.city = bean.getCity();
        weatherBean.temp = bean.getTemp();
        weatherBean.humidity = bean.getHumidity();
        weatherBean.condition = bean.getCondition();
        weatherBean.icon = bean.getIcon();
        weatherBean.pm25 = bean.getPm25();
        weatherBean.province = bean.getProvince();
        requireActivity().runOnUiThread(() -> {
            // Temperature 25 shows as "25°", humidity 60 as "60%", PM2.5 35 as "35μg/m³", and the
            // place as "province·city".
            weather_tv.setText(weatherBean.temp + "°");
            weather_desc_tv.setText(weatherBean.condition);
            Glide.with(requireActivity()).load(weatherBean.icon).into(temp_img);
            local_tv.setText(weatherBean.province + "·" + weatherBean.city);
            humidity_tv.setText(weatherBean.humidity + "%");
            pm_tv.setText(weatherBean.pm25 + "μg/m³");
            air_tv.setText(weatherBean.aqiLevel);
        });
    }

    /**
     * 启动本地每日用电统计任务
     */
    private void startEnergyMonitorTask() {
        // 视图重建时先停掉上一个统计任务
        if (energyMonitorTask != null) {
            energyMonitorTask.interrupt();
        }
        // Each start takes the live meter reading as the baseline, replacing the value loaded from
        // the file.
        energyMonitorTask = new Thread(() -> {
            energyBean.lastEnergyValue = LocalControl.getInstance().getEnergyNum();
            while (true) {
                try {
                    // 86,400,000 ms is 24 hours, counted from when the thread started rather than
                    // from a calendar boundary.
                    Thread.sleep(60 * 60 * 24 * 1000L);
                    Double nowEnergyValue = LocalControl.getInstance().getEnergyNum();
                    // Example: with a baseline of 1200, a reading of 1230 records 30. A reading of
                    // 1300 (jump of 100 > 50) or 10 (lower than the baseline) only moves the
                    // baseline and adds no point.
                    if (nowEnergyValue - energyBean.lastEnergyValue > 50 || nowEnergyValue < energyBean.lastEnergyValue) {//读数异常（被清零或跳变过大）时只更新基准值
                        energyBean.lastEnergyValue = nowEnergyValue;
                    } else {
                        double energyValue = nowEnergyValue - energyBean.lastEnergyValue;
                        energyBean.lastEnergyValue = nowEnergyValue;
                        // The point is labelled with the month and day when the sample is taken.
                        String format = new SimpleDateFormat("MM-dd").format(new Date());
                        TempTendBean tempTendBean = new TempTendBean();
                        tempTendBean.time = format;
                        tempTendBean.value = (float) energyValue;
                        // Caps the history at ten points: with ten present, the oldest at index 0
                        // is dropped before the new one is added.
                        if (energyBean.datas.size() >= 10) {
                            energyBean.datas.remove(0);
                        }
                        energyBean.datas.add(tempTendBean);
                        // The chart gets the same list the thread just changed, redrawn on the
                        // main thread.
                        requireActivity().runOnUiThread(() -> energyMonitorFragment.updateData(energyBean.datas));
                    }
                    // Runs after both branches, so a moved baseline is saved too, not only new
                    // points.
                    FileUtil.writeFileOfDelExist(LocalControl.getInstance().getTempPath() + "elecRecord", new Gson().toJson(energyBean));
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    XLog.e("startEnergyMonitorTask real failured, exception->", e);
                }
            }
        });
        energyMonitorTask.start();
    }

    /**
     * Reapplies the current state to the views.
     */
    public void refreshData() {
        refreshData(systemState);
    }

    /**
     * A null state is logged and ignored, and the previous state is kept.
     */
    public void refreshData(SystemStateBean state) {
        if (state == null) {
            XLog.e("refreshData failure, exception->systemState = null");
            return;
        }
        System.out.println("homeFragment refreshData");
        this.systemState = state;
        if (systemState.airQualitys != null) {
            qualityAdapter.setList(systemState.airQualitys);
        }
        // The empty-state label shows when the list is null or has no items.
        air_empty.setVisibility((systemState.airQualitys == null || systemState.airQualitys.isEmpty()) ? View.VISIBLE : View.GONE);
        if (systemState.systemSwitch) {
            // A mode missing from MODE_KEYS gives index -1, the same as no selection.
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));
            scrollModeListview();
            // A fresh animation replaces whatever was running and restarts at the 3000 ms default
            // until resetWindSpeed below changes the duration.
            windspeed_img.startAnimation(initAnim());
        } else {
            modeAdapter.setSelectModeIndex(-1);
            if (windspeed_img.getAnimation() != null) {
                // With the system off, the repeat count drops to 0 so the icon no longer spins
                // forever.
                windspeed_img.getAnimation().setRepeatCount(0);
            }
        }
        // Scene and fan speed are applied whether the system is on or off.
        resetScene(systemState.scene);
        resetWindSpeed(systemState.fanSpeed);
    }

    /**
     * 如果mode过多，滑动到选中的模块
     */
    private void scrollModeListview() {
        // post waits until the list has been laid out before scrolling. requireNonNull throws if
        // no layout manager was set.
        mode_listview.post(() -> Objects.requireNonNull(mode_listview.getLayoutManager()).scrollToPosition(modeAdapter.getSelectModeIndex()));
    }

    private void resetScene(String scene) {
        // "default" lights the intelligent button and "leaveHome" lights the leave-home button.
        // Any other value, null included, turns both off.
        intelligent_img.setBackgroundResource("default".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
        leave_home_img.setBackgroundResource("leaveHome".equals(scene) ? R.mipmap.intelligent_mode_on : R.mipmap.intelligent_mode_off);
    }

    /**
     * 通过fanSpeed重置风速
     *
     * @param fanSpeed 风速
     */
    private void resetWindSpeed(String fanSpeed) {
        //将sLowWind/sHighWind归并为lowWind/highWind
        if ("sLowWind".equals(fanSpeed)) {
            fanSpeed = "lowWind";
        } else if ("sHighWind".equals(fanSpeed)) {
            fanSpeed = "highWind";
        }
        // Only indices 0–2 are applied; a value missing from the list or past index 2 leaves the
        // bar, label and icon unchanged. Example: "sHighWind" becomes "highWind". If that sits at
        // index 2, progress becomes 2 and each turn lasts (3 - 2) * 1000 = 1000 ms.
        int i = RalConstData.WIND_SPEED_VALUE.indexOf(fanSpeed);
        if (i >= 0 && i < 3) {
            windspeed_seekbar.setProgress(i);
            windspeed_tv.setText(RalConstData.WIND_SPEED_TEXT.get(i));
            if (windspeed_img.getAnimation() != null) {
                windspeed_img.getAnimation().setDuration((3 - i) * 1000);
            }
        }
    }

    @Override
    public int getContentView() {
        // The base class inflates this layout as the fragment's view.
        return R.layout.home_layout;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.intelligent_mode) {
            changeScene("default");
        } else if (id == R.id.leave_home_mode) {
            changeScene("leaveHome");
        } else if (id == R.id.wifi_img) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Sends the scene command, then updates local state and the button images right away without
     * waiting for a reply. A later SystemStateMessage carrying a scene overwrites it.
     */
    public void changeScene(final String item) {
        LocalControl.getInstance().changeScene(item);
        systemState.scene = item;
        resetScene(systemState.scene);
    }

    @Override
    public void onDestroy() {
        // Stops the monitor thread and leaves the bus. Any exception from unregistering is
        // ignored.
        super.onDestroy();
        if (energyMonitorTask != null) {
            energyMonitorTask.interrupt();
        }
        try {
            EventBusUtil.unregister(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty value changes nothing. Otherwise every bean with the matching key takes the new
     * value, and the caller must notify the adapter.
     */
    private void updateAirQuality(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            for (AirQualityBean bean : systemState.airQualitys) {
                if (bean != null && bean.key.equals(key)) {
                    bean.value = value;
                }
            }
        }
    }

    @Subscribe
    public void onMessageEvent(SystemStateMessage msg) {
        if (msg == null || msg.getContent() == null) {
            return;
        }
        System.out.println("homeFragment refresh systemState");
        if (msg.getContent().systemSwitch != null) {
            systemState.systemSwitch = msg.getContent().systemSwitch;
        }
        if (msg.getContent().fanSpeed != null) {
            systemState.fanSpeed = msg.getContent().fanSpeed;
        }
        if (msg.getContent().mode != null) {
            systemState.mode = msg.getContent().mode;
        }
        if (msg.getContent().scene != null) {
            systemState.scene = msg.getContent().scene;
        }
        requireActivity().runOnUiThread(() -> {
            if (!TextUtils.isEmpty(systemState.mode) && systemState.systemSwitch) {
                modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(systemState.mode));
                scrollModeListview();
                windspeed_img.startAnimation(initAnim());
            } else {
                modeAdapter.setSelectModeIndex(-1);
                if (windspeed_img.getAnimation() != null) {
                    windspeed_img.getAnimation().setRepeatCount(0);
                }
            }
            if (!TextUtils.isEmpty(msg.getContent().fanSpeed)) {
                resetWindSpeed(msg.getContent().fanSpeed);
            }
            if (!TextUtils.isEmpty(msg.getContent().scene)) {
                resetScene(msg.getContent().scene);
            }
        });
        moreDetailViewlist.forEach(fragment -> {
            if (fragment instanceof HostDetailFragment) {
                ((HostDetailFragment) fragment).onMessageEvent(msg);
            }
            if (fragment instanceof FreAirDetailFragment) {
                ((FreAirDetailFragment) fragment).onMessageEvent(msg);
            }
            if (fragment instanceof HexDetailFragment) {
                ((HexDetailFragment) fragment).onMessageEvent(msg);
            }
        });
    }

    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reply) {
        if (reply.getDeviceId().equals(systemState.deviceNo) && reply.getProperties() != null) {
            XLog.d("update airquality data");
            updateAirQuality("temperature", String.valueOf(reply.getProperties().get("temperature") == null ? "" : reply.getProperties().get("temperature")));
            updateAirQuality("humidity", String.valueOf(reply.getProperties().get("humidity") == null ? "" : reply.getProperties().get("humidity")));
            updateAirQuality("PM25", String.valueOf(reply.getProperties().get("PM25") == null ? "" : reply.getProperties().get("PM25")));
            updateAirQuality("co2", String.valueOf(reply.getProperties().get("co2") == null ? "" : reply.getProperties().get("co2")));
            updateAirQuality("tvocLevel", String.valueOf(reply.getProperties().get("tvocLevel") == null ? "" : reply.getProperties().get("tvocLevel")));
            updateAirQuality("tvocCon", String.valueOf(reply.getProperties().get("tvocCon") == null ? "" : reply.getProperties().get("tvocCon")));
            requireActivity().runOnUiThread(() -> qualityAdapter.notifyDataSetChanged());
        } else {
            moreDetailViewlist.forEach(fragment -> {
                if (fragment instanceof HostDetailFragment) {
                    HostDetailFragment detailFragment = (HostDetailFragment) fragment;
                    if (detailFragment.getDeviceId().equals(reply.getDeviceId())) {
                        detailFragment.onMessageEvent(reply);
                    }
                }
                if (fragment instanceof FreAirDetailFragment) {
                    FreAirDetailFragment freAirDetailFragment = (FreAirDetailFragment) fragment;
                    if (freAirDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                        freAirDetailFragment.onMessageEvent(reply);
                    }
                }
                if (fragment instanceof HotWaterFragment) {
                    HotWaterFragment hotWaterFragment = (HotWaterFragment) fragment;
                    if (hotWaterFragment.getDeviceId().equals(reply.getDeviceId())) {
                        hotWaterFragment.onMessageEvent(reply);
                    }
                }
                if (fragment instanceof HexDetailFragment) {
                    HexDetailFragment hexDetailFragment = (HexDetailFragment) fragment;
                    if (hexDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                        hexDetailFragment.onMessageEvent(reply);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply reply) {
        moreDetailViewlist.forEach(fragment -> {
            if (fragment instanceof HostDetailFragment) {
                HostDetailFragment detailFragment = (HostDetailFragment) fragment;
                if (detailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    detailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment freAirDetailFragment = (FreAirDetailFragment) fragment;
                if (freAirDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    freAirDetailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HotWaterFragment) {
                HotWaterFragment hotWaterFragment = (HotWaterFragment) fragment;
                if (hotWaterFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hotWaterFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HexDetailFragment) {
                HexDetailFragment hexDetailFragment = (HexDetailFragment) fragment;
                if (hexDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hexDetailFragment.onMessageEvent(reply);
                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(OnlineMessage reply) {
        moreDetailViewlist.forEach(fragment -> {
            if (fragment instanceof HostDetailFragment) {
                HostDetailFragment detailFragment = (HostDetailFragment) fragment;
                if (detailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    detailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment freAirDetailFragment = (FreAirDetailFragment) fragment;
                if (freAirDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    freAirDetailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HotWaterFragment) {
                HotWaterFragment hotWaterFragment = (HotWaterFragment) fragment;
                if (hotWaterFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hotWaterFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HexDetailFragment) {
                HexDetailFragment hexDetailFragment = (HexDetailFragment) fragment;
                if (hexDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hexDetailFragment.onMessageEvent(reply);
                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(OfflineMessage reply) {
        moreDetailViewlist.forEach(fragment -> {
            if (fragment instanceof HostDetailFragment) {
                HostDetailFragment detailFragment = (HostDetailFragment) fragment;
                if (detailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    detailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment freAirDetailFragment = (FreAirDetailFragment) fragment;
                if (freAirDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    freAirDetailFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HotWaterFragment) {
                HotWaterFragment hotWaterFragment = (HotWaterFragment) fragment;
                if (hotWaterFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hotWaterFragment.onMessageEvent(reply);
                }
            }
            if (fragment instanceof HexDetailFragment) {
                HexDetailFragment hexDetailFragment = (HexDetailFragment) fragment;
                if (hexDetailFragment.getDeviceId().equals(reply.getDeviceId())) {
                    hexDetailFragment.onMessageEvent(reply);
                }
            }
        });
    }
}
