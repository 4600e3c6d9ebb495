/*
 * Shows and controls one climate-controlled room inside a fragment. initViews reads the deviceId
 * and deviceNo arguments and sizes the views. initDatas loads the room's AreaDetailBean from
 * LocalControl and registers for EventBus messages, and setAreaInfo then paints the switch, mode,
 * set temperature, indoor readings and wind speed from that bean. Button, seek-bar and wind-bar
 * actions send commands through LocalControl and update the display at once, while property
 * reports and write replies for the same deviceNo patch the shared areaDetail and repaint on the
 * UI thread. The flags onTouchDegressSeekBar and isWaitDegressChange stop incoming values from
 * overwriting a set temperature the user is dragging or has just sent.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.MoreModePop;
import com.app.ral.views.ProgressViewNew;
import com.elvishew.xlog.XLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.jobs.MoveViewJob;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Although named as an activity, it extends BaseCompatFragment, so getArguments, requireActivity
 * and the view lifecycle are the fragment's.
 */
public class RoomDetailActivity extends BaseCompatFragment {
    private TextView title_tv;
    private ImageView room_status_btn;
    private SeekBar degree_seekbar;
    private TextView degree_text;
    private ImageView roommode_img;
    private TextView roomode_tv;
    private TextView degress_tv;
    /**
     * Bar whose width is snapped to one, two or three unitWidth steps to show low, medium and high
     * wind.
     */
    private View windspeed_progress;
    private TextView windspeed_progress_tv;

    private ProgressViewNew degreeProgress_view;
    private TextView indoor_temp_tv;
    private TextView indoor_humidity_tv;
    private View cover_view;
    private LineChart chart;
    private TextView temp_year;
    private TextView temp_month;
    private TextView temp_day;

    /**
     * Room state loaded in refreshData; null when LocalControl has no detail for deviceNo, in
     * which case the switch and temperature buttons do nothing. Event handlers change its fields
     * in place.
     */
    private AreaDetailBean areaDetail;
    private int deviceId;
    private String deviceNo;

    /**
     * True between the start and end of a seek-bar drag; while set, setAreaInfo leaves the
     * temperature display alone.
     */
    private boolean onTouchDegressSeekBar;
    /**
     * maxWidth is the full wind-speed track width in pixels and unitWidth a third of it, e.g. 900
     * gives 300, one step per wind level.
     */
    private int maxWidth,unitWidth;
    /**
     * Seek-bar range bounds in degrees; these defaults hold until refreshData reads tempSet.min
     * and tempSet.max. The seek bar's progress is always an offset from minTemp.
     */
    private int minTemp = 16;
    private int maxTemp = 40;
    /**
     * Amount the plus and minus buttons add or remove, replaced by tempSet.step in setAreaInfo.
     */
    private float tempStep = 1;
    private float currentTemp; //当前温度
    Handler handler;
    /**
     * Set by setTemp and cleared only when a message carries a tempSet property, so values
     * arriving in between don't move the display back.
     */
    private boolean isWaitDegressChange;

    @Override
    public void initViews() {
        // Defaults to 0 and an empty string when the arguments lack these keys; deviceNo is the
        // key for LocalControl lookups and for filtering EventBus messages.
        deviceId = getArguments().getInt("deviceId",0);
        deviceNo = getArguments().getString("deviceNo","");
        title_tv = getView(R.id.title_tv);
        room_status_btn = getView(R.id.room_status_btn);
        degree_seekbar = getView(R.id.degree_seekbar);
        degree_text = getView(R.id.degree_text);
        roommode_img = getView(R.id.roommode_img);
        roomode_tv = getView(R.id.roomode_tv);
        degress_tv = getView(R.id.degress_tv);
        // currentTemp is still 0 here, so String.valueOf gives "0.0" and getDegressValue shows "0"
        // until data loads.
        degress_tv.setText(getDegressValue(String.valueOf(currentTemp)));
        windspeed_progress = getView(R.id.windspeed_progress);
        chart = getView(R.id.chart_room);
        chart.getLayoutParams().height = Utils.dip2px(requireActivity(),300);
        // Track width is the view width returned for 1280 less 25dp of margin.
        maxWidth = BaseActivity.getViewWidth(1280) - Utils.dip2px(requireActivity(),25);
        windspeed_progress_tv = getView(R.id.windspeed_progress_tv);
        ViewGroup.LayoutParams layoutParams = windspeed_progress.getLayoutParams();
        ViewGroup.LayoutParams layoutParams1 = windspeed_progress_tv.getLayoutParams();
        unitWidth = maxWidth / 3;
        // The bar and its label both start one step wide, the low-wind position.
        layoutParams1.width = unitWidth;
        layoutParams.width = unitWidth;

        degreeProgress_view = getView(R.id.degreeProgress_view);
        indoor_temp_tv = getView(R.id.indoor_temp_tv);

        indoor_humidity_tv = getView(R.id.indoor_humidity_tv);

        cover_view = getView(R.id.cover_view);

        temp_year = getView(R.id.temp_year);
        temp_month = getView(R.id.temp_month);
        temp_day = getView(R.id.temp_day);

        // Draws the trend chart from a List<TempTendBean> passed as msg.obj; any exception, such
        // as a wrong object type, is caught and only printed.
        handler = new Handler()
        {
            //当有消息发送出来的时候就执行Handler的这个方法
            @Override
            public void handleMessage(Message msg){
                try {
                    //处理UI
                    List<TempTendBean> dataList = (List<TempTendBean>) msg.obj;

                    // The left axis runs from 0 up to the largest sample; with samples 21.5, 23
                    // and 22 the top is 23. Because the search starts at 0, all-negative data
                    // leaves a maximum of 0.
                    float maxTemp = 0;
                    for(TempTendBean bean : dataList) {
                        if(bean.value > maxTemp) {
                            maxTemp = bean.value;
                        }
                    }

                    chart.setNoDataText("暂无数据");
                    chart.setExtraOffsets(0,0,0,0);
                    chart.setDrawGridBackground(false);
                    chart.setScaleEnabled(false);
                    chart.getAxisRight().setEnabled(false);
                    chart.setGridBackgroundColor(Color.TRANSPARENT);
                    chart.setBackgroundColor(Color.TRANSPARENT);
                    // 开启日志输出
                    chart.setLogEnabled(true);
                    //获取X轴
                    XAxis xAxis = chart.getXAxis();
                    //获取Y左轴
                    YAxis axisLeft = chart.getAxisLeft();
                    axisLeft.setAxisMinimum(0);
                    axisLeft.setAxisMaximum(maxTemp);
                    //获取Y右轴
                    YAxis axisRight = chart.getAxisRight();
                    // 显示X轴
                    xAxis.setEnabled(true);
                    // 再底部显示
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

                    // 只有一个X轴线是否可以绘制
                    xAxis.setDrawAxisLine(true);
                    xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAxisLineWidth(1);

                    // X labels are the sample times in list order, so entry i is labelled with
                    // dataList.get(i).time.
                    String [] xData = new String[dataList.size()];
                    for(int i = 0 ; i < dataList.size() ;i++){
                        xData[i] = dataList.get(i).time;
                    }

                    xAxis.setValueFormatter(new IndexAxisValueFormatter(xData));

                    //设置Y轴标签格式
                    axisLeft.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Rounds to one decimal: 23.46 becomes 234.6, rounds to 235, then
                            // shows as 23.5℃.
                            return Math.round(value * 10) / 10f + "℃";
                        }
                    });
                    //是否绘制X轴上的值
                    xAxis.setDrawLabels(true);
                    //x轴文字颜色
                    xAxis.setTextColor(Color.parseColor("#ff3c99ff"));
                    xAxis.setAvoidFirstLastClipping(true);
                    // 文字倾斜
                    xAxis.setLabelRotationAngle(0f);
                    // 是否划线
                    xAxis.setDrawGridLines(false);

                    // 是否执行划线
                    axisRight.setDrawGridLines(false);

                    // 是否执行划线
                    axisLeft.setDrawGridLines(true);
                    // 虚线
                    axisLeft.enableGridDashedLine(10f, 10f, 0);
                    // 是否绘制右边轴
                    axisRight.setEnabled(false);
                    // 设置放缩粒度
                    xAxis.setGranularityEnabled(true);
                    // 设置x轴粒度
                    xAxis.setGranularity(0.5f);
                    xAxis.setLabelCount(dataList.size(),false);
                    // x轴显示范围，效果和setGranularity类似
                    xAxis.setAxisMinimum(-0.0f);
                    // The axis spans 0 to the sample count, one unit past the last index; 5
                    // samples give 0..5 for indices 0..4.
                    xAxis.setAxisMaximum((float) (dataList.size() - 0.0));
                    // Each point's x is its list index and y its value, matching the index-based
                    // label formatter.
                    final ArrayList<Entry> yValues = new ArrayList<>();
                    for(int i = 0; i < dataList.size(); i++) {
                        Entry entry = new Entry(i,dataList.get(i).value);
                        yValues.add(entry);
                    }
                    setData(yValues, dataList);
                } catch (Exception e) {
                    System.out.println("///////////e is:" + e.getMessage());
                }


            }
        };


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MoveViewJob.getInstance(null,0.0F,0.0F,null,null);
        // Drops pending chart messages before the handler is nulled, since the views it would
        // touch are gone after onDestroyView.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public int getContentView() {
        return R.layout.room_detail_layout;
    }


    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
        getView(R.id.room_status_btn).setOnClickListener(this);
        getView(R.id.btn_reduce).setOnClickListener(this);
        getView(R.id.btn_add).setOnClickListener(this);
        getView(R.id.temp_year).setOnClickListener(this);
        getView(R.id.temp_month).setOnClickListener(this);
        getView(R.id.temp_day).setOnClickListener(this);
        getView(R.id.runtime_tv).setOnClickListener(this);
        getView(R.id.roommode_layout).setOnClickListener(this);

        temp_year.setOnClickListener(this);
        temp_month.setOnClickListener(this);
        temp_day.setOnClickListener(this);


        // The listener remembers whether the last progress change came from the user and commits
        // only on release, so one drag sends one command rather than one per step.
        degree_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean fromUser;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                fromUser = b;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onTouchDegressSeekBar = false;
                if(fromUser && areaDetail != null) {
                    // Progress is an offset from minTemp: with minTemp 16 and progress 8 the
                    // target is 24.
                    int settingTemp = seekBar.getProgress() + minTemp;
                    // Passing true keeps the refresh from setting the seek bar's progress, which
                    // already matches the thumb.
                    setTemp(settingTemp,true);
                    refreshDegressProgress(settingTemp,true);
                }
            }
        });

        // On release the tap position snaps the bar to a wind level and sends it; ACTION_DOWN only
        // records a start point.
        windspeed_progress.setOnTouchListener(new View.OnTouchListener() {
            float startX,startY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getRawX();
                        startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // getX is relative to the bar itself, so the position is measured from its
                        // left edge.
                        float endX = motionEvent.getX();
                        ViewGroup.LayoutParams viewGroup = windspeed_progress.getLayoutParams();
                        int endPosX = (int) endX;
                        int setWidth = 0;
                        // Snapping with unitWidth 300 and maxWidth 900: x 120 gives 300, x 450
                        // gives 600, x 650 gives 900.
                        if(endPosX < unitWidth) {
                            setWidth = unitWidth;
                        } else if(endPosX >  unitWidth * 2 || endPosX > maxWidth){
                            setWidth = maxWidth;
                        }else {
                            setWidth = unitWidth * 2;
                        }
                        viewGroup.width = setWidth;
                        windspeed_progress.setLayoutParams(viewGroup);
                        String anchorKey;
                        // Widths map back to keys: one step is lowWind, three steps or more is
                        // highWind, else mediWind. Integer division makes maxWidth at least 3 ×
                        // unitWidth, so the full width always reads as highWind.
                        if(setWidth <=  unitWidth) {
                            anchorKey = "lowWind";
                        } else if(setWidth >=  3 * unitWidth) {
                            anchorKey = "highWind";
                        }else {
                            anchorKey = "mediWind";
                        }

                        // Only keys the device lists are accepted: the first match updates the
                        // label and sends its value, otherwise a toast says the device doesn't
                        // support that speed while the bar keeps its new width.
                        List<WindSpeedSetBean.Datatype.Element> elements = areaDetail.windSpeedSet.dataType.elements;
                        for(WindSpeedSetBean.Datatype.Element element : elements) {
                            if(element.key.equals(anchorKey)) {
                                windspeed_progress_tv.setText(element.text);
                                setWindSpeed(element.key,element.value);
                                return true;
                            }
                        }
                        Toast.makeText(getContext(),"设备不支持该风速设置",Toast.LENGTH_LONG).show();

                        break;
                }
                // Returning true consumes every event so the bar goes on to receive ACTION_UP.
                return true;

            }
        });

        // Same snapping and key choice as the bar's own listener, for touches on the surrounding
        // layout; here event x is relative to that layout.
        findViewById(R.id.windspeed_progress_layout).setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    float endX = event.getX();
                    ViewGroup.LayoutParams viewGroup = windspeed_progress.getLayoutParams();
                    int endPosX = (int) endX;
                    int setWidth = 0;

                    if (endPosX < unitWidth) {
                        setWidth = unitWidth;
                    } else if (endPosX > unitWidth * 2 || endPosX > maxWidth) {
                        setWidth = maxWidth;
                    } else {
                        setWidth = unitWidth * 2;
                    }
                    viewGroup.width = setWidth;
                    windspeed_progress.setLayoutParams(viewGroup);
                    String anchorKey;

                    if (setWidth <= unitWidth) {
                        anchorKey = "lowWind";
                    } else if (setWidth >= 3 * unitWidth) {
                        anchorKey = "highWind";
                    } else {
                        anchorKey = "mediWind";
                    }

                    List<WindSpeedSetBean.Datatype.Element> elements =
                            areaDetail.windSpeedSet.dataType.elements;
                    for (WindSpeedSetBean.Datatype.Element element : elements) {
                        if (element.key.equals(anchorKey)) {
                            windspeed_progress_tv.setText(element.text);
                            setWindSpeed(element.key, element.value);
                            return true;
                        }
                    }
                    Toast.makeText(requireActivity(), "设备不支持该风速设置", Toast.LENGTH_LONG)
                            .show();
                    break;
            }
            return true;
        });

    }

    @Override
    public void initDatas() {
        // The room is loaded before registering, so message handlers run against an already loaded
        // areaDetail.
        refreshData();
        EventBusUtil.register(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in initDatas.
        EventBusUtil.unregister(this);
    }

    /**
     * Reloads areaDetail from LocalControl for deviceNo, remembers the room and repaints on the UI
     * thread; the date tabs are reset to the day view whether or not data was found.
     */
    private void refreshData() {
        AreaDetailBean areaDetail = LocalControl.getInstance().getDetail(deviceNo);
        this.areaDetail = areaDetail;
        if(areaDetail != null) {
            //保存最后一次显示的房间
            SharedPrefUtils.saveIntData(requireActivity(),"last_device",deviceId);
            // 显示房间状态，温度，湿度等信息
            requireActivity().runOnUiThread(() -> {
                System.out.println("roomDetailActivity refreshData");
                title_tv.setText(areaDetail.name);

                if (areaDetail.tempSet != null) {
                    // Bounds arrive as strings and must parse as integers; with min "16" and max
                    // "30" the seek bar and progress view get 14 steps, and currentTemp starts at
                    // 16 until setAreaInfo reads the set value.
                    minTemp = Integer.parseInt(areaDetail.tempSet.min);
                    maxTemp= Integer.parseInt(areaDetail.tempSet.max);
                    degreeProgress_view.setMaxCount(maxTemp - minTemp);
                    currentTemp = minTemp;
                    degree_seekbar.setMax(maxTemp - minTemp);
                }
                // The wind rows are shown only when the equipment for the current mode is a fan
                // coil: cooling checks coEquipType, heating heEquipType, any other mode either
                // one. They are never hidden here.
                if(areaDetail.mode.key.contains("refrigeration")) {
                    if(Objects.equals(areaDetail.coEquipType, "fanCoil")) {
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }
                } else if(areaDetail.mode.key.contains("heating")){
                    if(Objects.equals(areaDetail.heEquipType, "fanCoil")) {
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }
                } else {
                    if(Objects.equals(areaDetail.coEquipType, "fanCoil") ||
                            Objects.equals(areaDetail.heEquipType, "fanCoil")) {
                        findViewById(R.id.wind_change_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.windspeed_layout).setVisibility(View.VISIBLE);
                    }

                }
                // Runs after the range is set, so refreshDegressProgress computes progress against
                // the new minTemp.
                setAreaInfo();

                String temp = (areaDetail.temperature + "℃");
                indoor_temp_tv.setText(temp);

                String humidity = (areaDetail.humidity == null ? "" : areaDetail.humidity) + "%";
                indoor_humidity_tv.setText(humidity);

            });

        }
        changeDateText(0);
    }


    /**
     * Paints areaDetail onto the views; it is called from refreshData and after each device
     * update, in both cases on the UI thread.
     */
    private void setAreaInfo() {
        if (areaDetail != null) {
            if (areaDetail.tempSet != null) {
                // currentTemp follows tempSet.value even during a drag or a pending change; only
                // the display waits, so the plus and minus buttons start from this value.
                currentTemp = Float.parseFloat(areaDetail.tempSet.value);
                if (!onTouchDegressSeekBar && !isWaitDegressChange) {
                    refreshDegressProgress(currentTemp,false);
                    degress_tv.setText(getDegressValue(areaDetail.tempSet.value));
                    // The step is read only when the display updates, so a step change waits along
                    // with it.
                    tempStep = Float.parseFloat(areaDetail.tempSet.step);
                }
            }
            resetRoomMode();

            resetRoomStatus();
            String temp = (areaDetail.temperature + "℃");
            indoor_temp_tv.setText(temp);
            String humidity = (areaDetail.humidity == null ? "" : areaDetail.humidity) + "%";
            indoor_humidity_tv.setText(humidity);

            if(areaDetail.windSpeedSet != null) {
                // Scans every element: lowText ends as the lowWind label if one exists, and
                // foundElement as the last element whose value equals the current speed.
                List<WindSpeedSetBean.Datatype.Element> elements = areaDetail.windSpeedSet.dataType.elements;
                WindSpeedSetBean.Datatype.Element foundElement = null;
                String lowText = "低速风";
                for(WindSpeedSetBean.Datatype.Element element : elements) {
                    if(element.key.equals("lowWind")) {
                        lowText = element.text;
                    }
                    if(element.value.equals(areaDetail.windSpeedSet.value)) {
                        foundElement = element;
                    }
                }
                if(foundElement != null) {
                    int progressWidth = unitWidth;
                    // Auto wind is shown with the low-wind label at one step; otherwise medium is
                    // two steps, high three, and any other key one.
                    if("autoWind".equals(foundElement.key)) {
                        windspeed_progress_tv.setText(lowText);
                    }else {
                        if (foundElement.key.equals("mediWind")) {
                            progressWidth = unitWidth * 2;
                        } else if (foundElement.key.equals("highWind")) {
                            progressWidth = unitWidth * 3;
                        }
                        windspeed_progress_tv.setText(foundElement.text);
                    }
                    ViewGroup.LayoutParams viewGroup = windspeed_progress.getLayoutParams();
                    viewGroup.width = progressWidth;
                    windspeed_progress.setLayoutParams(viewGroup);

                }
            }
        }
    }


    private void resetRoomStatus() {
        // On when switchValue equals switchTrueValue or the literal "true"; any other value shows
        // off. switchValue must not be null.
        room_status_btn.setBackgroundResource(areaDetail.switchValue.equals(areaDetail.switchTrueValue) ||
                areaDetail.switchValue.equals("true") ?  R.mipmap.btn_room_on : R.mipmap.btn_room_off);
    }

    /**
     * Picks a MODE_ICONS entry by substring of the mode key, checked in order: heating 1,
     * dehumidity 2, ventilate 3, else 0. A null mode leaves the label and icon unchanged.
     */
    private void resetRoomMode() {
        if (areaDetail.mode != null) {
            roomode_tv.setText(areaDetail.mode.text);
            if(areaDetail.mode.key.contains("heating")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[1]);
            }else if(areaDetail.mode.key.contains("dehumidity")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[2]);
            } else if(areaDetail.mode.key.contains("ventilate")) {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[3]);
            }else {
                roommode_img.setBackgroundResource(RalConstData.MODE_ICONS[0]);
            }
        }
    }

    /**
     * Builds one filled Bezier line from the entries and attaches an XYMarkerView given the same
     * dataList, so a highlighted point can show its sample.
     */
    public void setData(ArrayList<Entry> values, List<TempTendBean> dataList) {
        LineDataSet set1;
        // 创建一个数据集,并给它一个类型
        set1 = new LineDataSet(values, "");
        // 不绘制数值
        set1.setDrawValues(false);
        set1.setLineWidth(1.5f);//线宽
        set1.setValueTextSize(10f);
        set1.setColor(Color.parseColor("#ff3c99ff"));
        set1.setCircleColor(Color.parseColor("#ff3c99ff"));
        set1.setCircleRadius(3f);//设置节点的圆圈大小
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);//线条的类型，贝塞尔曲线或直线或折线
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.parseColor("#ff3c99ff"));//选中后的交叉视线颜色
        set1.enableDashedHighlightLine( 10f, 5f, 0f);//选中后的交叉线类型
        set1.setHighlightLineWidth(1f);//选中后的交叉线宽度

        set1.setDrawFilled(true);
        set1.setFillColor(Color.parseColor("#ff3c99ff"));
        chart.getLegend().setEnabled(false);

        // 是否根据参数更新表坐标轴
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setTouchEnabled(true);  //如果为false,则图表中所有相关的手势都禁用
        chart.setDragEnabled(true);   //拖动手势，如果设置为false,则拖动手势将被禁用
        chart.setScaleEnabled(true);  //缩放手势
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        // Limits the visible window to at most 4 x units; the remaining points are reached by
        // dragging.
        chart.setVisibleXRange(0,4);

        XYMarkerView mv = new XYMarkerView(getContext(), chart.getDefaultValueFormatter(), dataList);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        // 使用数据集创建数据对象
        LineData data = new LineData(dataSets);
        try {
            // Scrolls toward the last sample so the newest points are visible; exceptions here or
            // in setData are only printed.
            chart.moveViewToX(data.getEntryCount());
            chart.setData(data);
            chart.invalidate();
        }catch (Exception e) {
            System.out.println("////////e2"+e.getMessage());
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.close_btn:
                // Asks the host dialog, through a local broadcast carrying ACTION_BACK, to go
                // back.
                LocalBroadcastManager.getInstance(requireActivity())
                        .sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_BACK));
                break;
            case R.id.room_status_btn:
                if(areaDetail != null) {
                    // Sends the negation of the current on-state, then flips switchValue locally
                    // so the button updates before any report arrives. Unlike resetRoomStatus,
                    // only switchTrueValue counts as on here.
                    LocalControl.getInstance().changeDeviceSwitch(areaDetail.deviceNo,
                            !areaDetail.switchValue.equals(areaDetail.switchTrueValue));
                    areaDetail.switchValue = areaDetail.switchValue.equals(areaDetail.switchTrueValue) ? areaDetail.switchFalseValue : areaDetail.switchTrueValue;
                    resetRoomStatus();
                }
                break;
            case R.id.roommode_layout:
                // The mode menu opens only while the mode key contains "heating", and only when
                // there are mode elements to list.
                if(!areaDetail.mode.key.contains("heating")) {
                    return;
                }
                if(areaDetail.modeEleList != null && !areaDetail.modeEleList.isEmpty()) {
                    // The cover is shown while the popup is open and hidden again when it is
                    // dismissed.
                    cover_view.setVisibility(View.VISIBLE);
                    MoreModePop selectModePop = new MoreModePop(requireActivity(), areaDetail.modeEleList, areaDetail.mode)
                            .setModeSelectListener(mode -> {
                                // The chosen mode is stored and sent before the label and icon are
                                // refreshed.
                                areaDetail.mode = mode;
                                setMode();
                                resetRoomMode();
                            });
                    selectModePop.showAsDropDown(view,Utils.dip2px(requireActivity(),60),0);

                    selectModePop.setOnDismissListener(() -> cover_view.setVisibility(View.GONE));

                }
                break;
            case R.id.btn_reduce:
                if(areaDetail != null) {
                    // Clamped to the range: currentTemp 16.5 with step 1 and minTemp 16 gives
                    // 15.5, raised to 16.
                    float reduceTemp = currentTemp - tempStep;
                    if (reduceTemp < minTemp) {
                        reduceTemp = minTemp;
                    }
                    setTemp(reduceTemp,false);
                    refreshDegressProgress(reduceTemp,false);

                }
                break;
            case R.id.btn_add:
                if(areaDetail != null) {
                    float addTemp = currentTemp + tempStep;
                    if(addTemp > maxTemp) {
                        addTemp = maxTemp;
                    }
                    setTemp(addTemp,false);
                    refreshDegressProgress(addTemp,false);
                }
                break;

            // The year, month and day tabs map to positions 2, 1 and 0.
            case R.id.temp_year:
                changeDateText(2);
                break;
            case R.id.temp_month:
                changeDateText(1);
                break;
            case R.id.temp_day:
                changeDateText(0);
                break;
        }
    }

    /**
     * Calls refreshTempTrend, then colours the selected tab #0079FF and the others #242C38.
     */
    private void changeDateText(int pos) {
        refreshTempTrend();
        temp_year.setTextColor(Color.parseColor(pos == 2 ? "#0079FF" : "#242C38"));
        temp_month.setTextColor(Color.parseColor(pos == 1 ? "#0079FF" : "#242C38"));
        temp_day.setTextColor(Color.parseColor(pos == 0 ? "#0079FF" : "#242C38"));
    }

    private void refreshDegressProgress(float settingTemp,boolean seekBarTarget) {
        if(!seekBarTarget) {
            // The cast truncates before subtracting: 24.5 with minTemp 16 gives progress 8, the
            // same as 24.
            degree_seekbar.setProgress((int) settingTemp - minTemp );
        }
        // The text comes from areaDetail.getTempByUnit, so areaDetail must be set; the progress
        // view mirrors the seek bar's progress.
        degress_tv.setText(getDegressValue(areaDetail.getTempByUnit(settingTemp)));
        degreeProgress_view.setCurrentCount(degree_seekbar.getProgress());
        refreshDegreeTextPosition();
    }

    private void refreshDegreeTextPosition() {
        degree_text.setText(degress_tv.getText() + "℃");
        // Posted so the label's width is measured after its new text is laid out.
        degree_text.post(() -> {
            // Centres the label over the thumb: a 600px bar with max 24 gives 25px per degree, so
            // progress 8 puts the label's centre 200px from the bar's left.
            float len = (float) (degree_seekbar.getRight() - degree_seekbar.getLeft()) / degree_seekbar.getMax();
            float textWidth = degree_text.getRight() - degree_text.getLeft();
            degree_text.setX(degree_seekbar.getLeft() + len * degree_seekbar.getProgress() - textWidth / 2);
        });
    }

    private String getDegressValue(String str) {
        // Drops a trailing ".0": "24.0" shows as "24", while "24.5" is unchanged.
        return str.endsWith(".0") ? str.replace(".0","") : str;
    }

    private void refreshTempTrend() {
    }

    /**
     * Sends a new set point, marks it as pending so reports don't repaint over it, and updates the
     * display.
     */
    private void setTemp(float settingTemp,boolean fromSeekbar) {
        isWaitDegressChange = true;
        // When tempSet.type is "int" the value is truncated before sending, e.g. 24.5 is sent as
        // 24 while currentTemp keeps 24.5.
        Number targetTemp = settingTemp;
        if(areaDetail.tempSet != null && !TextUtils.isEmpty(areaDetail.tempSet.type)) {
            if(areaDetail.tempSet.type.equals("int")) {
                targetTemp = (int) settingTemp;
            }
        }
        LocalControl.getInstance().changeDeviceTemp(deviceNo,targetTemp);
        currentTemp = settingTemp;
        refreshDegressProgress(currentTemp,fromSeekbar);
        Toast.makeText(getContext(),"调整温度成功",Toast.LENGTH_LONG).show();
    }

    private void setMode() {
        LocalControl.getInstance().changeDeviceMode(areaDetail.deviceNo,areaDetail.mode.key);
        Toast.makeText(getContext(),"调整模式成功",Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing when the requested value is already the current windSpeedSet value; otherwise
     * sends the key, not the value. windSpeedSet.value itself changes only when a later message
     * reports it.
     */
    private void setWindSpeed(String key,String value) {
        if(areaDetail.windSpeedSet.value.equals(value)) {
            return;
        }
        LocalControl.getInstance().changeDeviceWindSpeed(areaDetail.deviceNo,key);
        Toast.makeText(getContext(),"调整风速成功",Toast.LENGTH_LONG).show();
    }


    /**
     * Guava EventBus delivers device reports here; only messages whose device id is both a known
     * group in LocalControl and equal to this room's deviceNo are applied. Any exception,
     * including a failing number parse in updateDeviceData, is logged and dropped.
     */
    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reportPropertyMessage) {
        try {
            AreaGroupBean areaGroupBean =
                    LocalControl.getInstance().getAllGroups().get(reportPropertyMessage.getDeviceId());
            if (areaGroupBean != null &&
                    deviceNo.equals(reportPropertyMessage.getDeviceId())) {
                if(reportPropertyMessage.getProperties() != null) {
                    XLog.d("update report device data");
                    updateDeviceData(reportPropertyMessage.getProperties());
                }
            }
        } catch (Exception e) {
            XLog.e("update device data failure, exception->", e);

        }
    }

    /**
     * Write replies are filtered and applied the same way as reports.
     */
    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply writePropertyMessageReply) {
        try {
            AreaGroupBean areaGroupBean =
                    LocalControl.getInstance().getAllGroups().get(writePropertyMessageReply.getDeviceId());
            if (areaGroupBean != null &&
                    deviceNo.equals(writePropertyMessageReply.getDeviceId())) {
                if(writePropertyMessageReply.getProperties() != null) {
                    XLog.d("update write device data");
                    updateDeviceData(writePropertyMessageReply.getProperties());
                }
            }
        } catch (Exception e) {
            XLog.e("update device write data failure, exception->", e);

        }
    }


    /**
     * Patches areaDetail in place from the property map and, if any handled key was present,
     * repaints once through setAreaInfo on the UI thread.
     */
    private void updateDeviceData(Map<String,Object> properties) {
        boolean isNeedChanges = false;
        // A key counts as present when its value is non-null and its string form non-empty. The
        // switch is read as a boolean string, so "true" maps to switchTrueValue and anything else
        // to switchFalseValue.
        if(!TextUtils.isEmpty(String.valueOf((properties.get("switch") == null ? "" : properties.get("switch"))) )) {
            isNeedChanges = true;
            areaDetail.switchValue = Boolean.parseBoolean(String.valueOf(properties.get("switch"))) ? areaDetail.switchTrueValue : areaDetail.switchFalseValue;
            requireActivity().runOnUiThread(() -> {
                resetRoomStatus();
            });
        }
        if(!TextUtils.isEmpty(String.valueOf((properties.get("mode") == null ? "" : properties.get("mode"))) )) {
            isNeedChanges = true;
            // The mode string is looked up in modeEleMap; a string not in the map yields null.
            areaDetail.mode = areaDetail.modeEleMap.get(String.valueOf(properties.get("mode")));
        }
        if(!TextUtils.isEmpty(String.valueOf((properties.get("temperature") == null ? "" : properties.get("temperature"))) )) {
            isNeedChanges = true;
            areaDetail.temperature = String.valueOf(properties.get("temperature"));
        }
        if(!TextUtils.isEmpty(String.valueOf((properties.get("humidity") == null ? "" : properties.get("humidity"))) )) {
            isNeedChanges = true;
            areaDetail.humidity = String.valueOf(properties.get("humidity"));
        }
        if(!TextUtils.isEmpty(String.valueOf((properties.get("tempSet") == null ? "" : properties.get("tempSet"))) )) {
            isNeedChanges = true;
            // Only a tempSet property ends the wait set by setTemp, letting setAreaInfo repaint
            // the set temperature again.
            isWaitDegressChange = false;
            areaDetail.tempSet.value = String.valueOf(properties.get("tempSet"));
        }
        // Cooling and heating set points replace tempSet.value only when the current mode matches,
        // and the mode checked is the one possibly just updated above from the same message.
        if(!TextUtils.isEmpty(String.valueOf((properties.get("coTempSet") == null ? "" : properties.get("coTempSet"))) )
                && areaDetail.mode.key.contains("refrigeration")) {
            isNeedChanges = true;
            areaDetail.tempSet.value = String.valueOf(properties.get("coTempSet"));
        }

        if(!TextUtils.isEmpty(String.valueOf((properties.get("heTempSet") == null ? "" : properties.get("heTempSet"))) )
                && areaDetail.mode.key.contains("heating")) {
            isNeedChanges = true;
            areaDetail.tempSet.value = String.valueOf(properties.get("heTempSet"));
        }

        // A missing offset counts as "0" and is ignored; any positive value becomes the step, so
        // "0.5" makes the buttons move half a degree. A non-numeric value throws out of this
        // method.
        if(Float.parseFloat(String.valueOf(properties.get("tempConOffset") == null ? "0" :properties.get("tempConOffset")))  > 0) {
            isNeedChanges = true;
            areaDetail.tempSet.step = String.valueOf(properties.get("tempConOffset"));
        }

        if(!TextUtils.isEmpty(String.valueOf((properties.get("windSpeedSet") == null ? "" : properties.get("windSpeedSet")))) ) {
            isNeedChanges = true;
            areaDetail.windSpeedSet.value = String.valueOf(properties.get("windSpeedSet"));
        }

        if(isNeedChanges) {
            requireActivity().runOnUiThread(() -> setAreaInfo());
        }
    }
}
