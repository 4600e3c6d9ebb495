/*
 * Shows the electricity usage of the selected box device as a bar chart, with year, month and day
 * tabs. initDatas spaces the left scale rows and then selects the day tab. Each tab click goes
 * through changeEnergyMonitorDate, which restyles all three tabs and calls refreshElecLogs. That
 * method requests logs for App.selectBoxDeviceNo with period 2 - selType and shows a progress bar
 * during the request. On a non-empty reply it configures the axes and passes the entries to
 * setData, which builds and draws the data set. The close button sends ACTION_BACK to the
 * enclosing RightDialogFragment by local broadcast.
 */
package com.app.ral.room;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.util.Utils;
import com.app.devlib.views.ShapeTextview;
import com.app.ral.R;
import com.app.ral.room.tesla.XYMarkerViewEnerge;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class EnergyMonitorFragment extends BaseCompatFragment {

    private BarChart chart;

    /**
     * The unselected and selected tab colours; each applies to both a tab's border and its text.
     */
    private final int dateDefColor = Color.parseColor("#949494");
    private final int dateSelColor = Color.parseColor("#007AFF");

    private View energy_monitor_layout;
    private ShapeTextview tv_year;
    private ShapeTextview tv_month;
    private ShapeTextview tv_day;
    private ProgressBar progressabr;

    @Override
    public void initViews() {
        energy_monitor_layout = getView(R.id.energy_monitor_layout);
        // Replaces the container height from the layout file with the base class's
        // getViewHeight(671).
        energy_monitor_layout.getLayoutParams().height = getViewHeight(671);
        tv_year = (ShapeTextview) getView(R.id.tv_year);
        chart = (BarChart) getView(R.id.chart);
        tv_month = (ShapeTextview) getView(R.id.tv_month);
        tv_day = (ShapeTextview) getView(R.id.tv_day);

        // All three tabs, and the close button, use this fragment as their listener and are routed
        // through the onClick switch.
        tv_year.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_day.setOnClickListener(this);

        progressabr=(ProgressBar)getView(R.id.progressabr);

    }


    @Override
    public void initListeners() {
        getView(R.id.close_btn).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        // Must run before changeEnergyMonitorDate, because it assigns leftDegress_line.
        setLeftDegressLine();
        changeEnergyMonitorDate(2);
    }

    private LinearLayout leftDegress_line;

    /**
     * The gap is the value Utils.getSize returns for the chart with argument 1, divided by 5 in
     * integer division. Child 0 keeps its own margin, and children from index 1 get the gap as
     * topMargin. For example, 503 gives a gap of 100 for each child after the first.
     */
    private void setLeftDegressLine() {
        leftDegress_line = (LinearLayout) getView(R.id.leftDegress_line);
        int x_step = Utils.getSize(chart, 1)/5;
        for (int i = 1; i < leftDegress_line.getChildCount(); i++) {
            View view = leftDegress_line.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.topMargin = x_step;
        }
    }

    @Override
    public void onClick(View v) {
        // Lets the base class handle the click first, then dispatches by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION)
                        .putExtra("action", RightDialogFragment.ACTION_BACK));
                break;
            case R.id.tv_year:
                changeEnergyMonitorDate(0);
                break;
            case R.id.tv_month:
                changeEnergyMonitorDate(1);
                break;
            case R.id.tv_day:
                changeEnergyMonitorDate(2);
                break;
        }
    }

    /**
     * selType: 0 year, 1 month, 2 day
     */
    private void changeEnergyMonitorDate(int selType) {
        tv_year.setBgStyle(GradientDrawable.RECTANGLE,
                0, Utils.dip2px(getActivity(), 1), 0 == selType ? dateSelColor : dateDefColor);
        tv_year.setTextColor(0 == selType ? dateSelColor : dateDefColor);
        tv_month.setBgStyle(GradientDrawable.RECTANGLE,
                0, Utils.dip2px(getActivity(), 1), 1 == selType ? dateSelColor : dateDefColor);
        tv_month.setTextColor(1 == selType ? dateSelColor : dateDefColor);
        tv_day.setBgStyle(GradientDrawable.RECTANGLE,
                0, Utils.dip2px(getActivity(), 1), 2 == selType ? dateSelColor : dateDefColor);
        tv_day.setTextColor(2 == selType ? dateSelColor : dateDefColor);
        refreshElecLogs(selType);
    }

    public void refreshElecLogs(int type) {
        progressabr.setVisibility(View.VISIBLE);
        // The period sent is 2 - type: the day tab (2) sends 0, month (1) sends 1, and year (0)
        // sends 2.
        BoxBiz.getTodayElecLogs(getActivity(), App.selectBoxDeviceNo, (2 - type), new OnHttpRequestListListener<TempTendBean>() {
            @Override
            public void onResult(int resultCode, String resultMsg, List<TempTendBean> tempTendBeans) {
                // A null or empty reply clears the chart, and the progress bar is hidden on both
                // branches.
                if (tempTendBeans != null && !tempTendBeans.isEmpty()) {
                    ArrayList<String> xValues = new ArrayList<String>();
                    ArrayList<Float> yValues = new ArrayList<Float>();
                    float max_value = 0;
                    for (TempTendBean bean : tempTendBeans) {
                        xValues.add(bean.time);
                        yValues.add(bean.value * 100);
                        // max_value starts at 0, so negative values never raise it, and the axis
                        // top is at least 0.
                        if (bean.value > max_value) {
                            max_value = bean.value;
                        }
                    }
                    // Rounds the fractional part of the maximum. A fraction below 0.5 rounds down
                    // and exactly 0.5 is kept. Anything above 0.5 rounds up, so 3.3 gives 3, 3.5
                    // gives 3.5 and 3.7 gives 4.
                    float newMaxValue=(max_value-(int)max_value);
                    if(newMaxValue!=0){
                        if(newMaxValue*100<50.0f){
                            newMaxValue=(int)max_value;
                        }else if(newMaxValue*100==50.0f){
                            newMaxValue=(int)max_value+0.5f;
                        }else{
                            newMaxValue=(int)max_value+1;
                        }
                    }
                    chart.setNoDataText("暂无数据");
                    chart.setExtraOffsets(0.0f,0.0f,0.0f,0.0f);
                    chart.setDrawGridBackground(false);
                    chart.setScaleEnabled(false);
                    chart.getAxisRight().setEnabled(false);
                    chart.setGridBackgroundColor(0);
                    chart.setBackgroundColor(0);
                    XAxis x = chart.getXAxis();//x轴
                    YAxis left = chart.getAxisLeft();//左y轴
                    left.setAxisMinimum(0);
                    // The left axis top is the raw maximum, so the tallest bar reaches the top of
                    // the plot; for example, a maximum of 2.7 makes 2.7 the axis top.
                    left.setAxisMaximum(max_value);
                    left.setDrawZeroLine(false);
                    YAxis right = chart.getAxisRight();//右y轴

                    x.setEnabled(true);//是否显示X坐标轴上的刻度，默认是true
                    x.setPosition(XAxis.XAxisPosition.BOTTOM);//设置x轴显示位置
                    x.setDrawAxisLine(true);
                    x.setAxisLineColor(Color.parseColor("#ff3c99ff"));
                    x.setAxisLineWidth(1);

                    String[] values = new String[tempTendBeans.size()];
                    for (int i = 0; i < tempTendBeans.size(); i++) {
                        values[i] = tempTendBeans.get(i).time;
                    }
                    // Labels come from each bean's time at index i, which matches the index used
                    // as the bar x.
                    x.setValueFormatter(new IndexAxisValueFormatter(values));
                    left.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Left-axis labels are rounded to three decimals, for example 1.23456
                            // × 1000 = 1234.56, rounded to 1235, then / 1000 = 1.235.
                            return (Math.round(value *1000) / 1000f)+"";
                        }
                    });

                    x.setDrawLabels(true);//是否绘制坐标轴的数字
                    x.setTextColor(Color.parseColor("#ff3c99ff"));
                    x.setAxisMinimum(0);//设置x轴的最小值
                    // These bounds are replaced by the padded range set further down.
                    x.setAxisMaximum(tempTendBeans.size() - 1);//设置 X 轴的最大值
                    x.setAvoidFirstLastClipping(true);//设置X轴两侧的数值是否显示完全
                    x.setLabelCount(tempTendBeans.size(), false);//设置X轴显示多少个坐标轴标签
                    x.setDrawGridLines(false);
                    right.setDrawGridLines(false);
                    left.setDrawGridLines(true);
                    left.enableGridDashedLine(10f, 10f, 0f);//绘制网格虚线
                    right.setEnabled(false);
                    x.setGranularityEnabled(true);
                    // A granularity of 0.5 lets the axis use half-unit steps, which suits the
                    // half-unit padding at each end.
                    x.setGranularity(0.5f);
                    x.setLabelCount(tempTendBeans.size(),false);
                    // Pads about half a bar slot on each side; with 4 entries the axis spans -0.48
                    // to 3.5, so the bars at 0 to 3 are not clipped at the edges.
                    x.setAxisMinimum(-0.48f);//设置x轴的最小值
                    x.setAxisMaximum((float) (tempTendBeans.size() - 0.5));//设置 X 轴的最大值

                    ArrayList<BarEntry> yAxisValues = new ArrayList<BarEntry>();
                    for (int i = 0; i < tempTendBeans.size(); i++) {
                        // x is the list index, so it lines up with the axis labels; y is the raw
                        // value.
                        yAxisValues.add(new BarEntry(i, tempTendBeans.get(i).value));
                    }
                    setData(yAxisValues, tempTendBeans);
                } else {
                    chart.clear();
                }
                progressabr.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Wraps the entries in one data set with no drawn values, a single colour and highlighting
     * enabled. It hides the legend and description and turns on dragging and pinch zoom. It
     * attaches a marker built from the same bean list, then sets the data and redraws the chart.
     */
    public void setData(ArrayList<BarEntry> yAxisValues, List<TempTendBean> tempTendBeans) {
        BarDataSet set;
        set = new BarDataSet(yAxisValues, "");
        set.setDrawValues(false);
        set.setValueTextSize(10f);
        set.setColor(Color.parseColor("#ff3c99ff"));
        set.setHighlightEnabled(true);
        set.setHighLightColor(Color.parseColor("#ff3c99ff"));

        Legend mLegend = chart.getLegend(); //设置比例图标示
        mLegend.setEnabled(false);//去掉图例

        chart.setAutoScaleMinMaxEnabled(true);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setBackgroundColor(0);
        //右侧y轴消失
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        // Limits the visible window to at most 4 x units, so longer series are reached by
        // dragging.
        chart.setVisibleXRange(0, 4);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set);

        // The marker receives the same bean list that produced the entries, in the same order.
        XYMarkerViewEnerge markerView = new XYMarkerViewEnerge(getContext(), chart.getDefaultValueFormatter(),tempTendBeans);
        markerView.setChartView(chart);
        chart.setMarker(markerView);

        BarData data = new BarData(dataSets);
        // Each bar takes 0.3 of one x unit, leaving gaps between neighbouring bars.
        data.setBarWidth(0.3f);

        // Requests a scroll to the entry count, which is toward the right end, where the last bars
        // are.
        chart.moveViewToX(data.getEntryCount());
        chart.setData(data);
        chart.invalidate();
    }

    /**
     * The step is newMaxValue / 5 in integer division. Child i gets (5 - i) × step / 100, so 500
     * gives 5.0 on child 0 down to 0.0 on child 5.
     */
    private void setDegressLineData(int newMaxValue) {
        int x_step = newMaxValue/5;
        for (int i = 0; i < leftDegress_line.getChildCount(); i++) {
            TextView view = (TextView) leftDegress_line.getChildAt(i);
            view.setText(String.valueOf(((5-i)*x_step)/100.0f));
        }
    }

    @Override
    public int getContentView() {
        return R.layout.energymonitor_layout;
    }
}
