/*
 * Shows a list of time/value entries as a bar chart, with one bar per entry, the time strings as X
 * labels and a Y axis from 0 up to the largest value. The entries come from the constructor, from
 * the fragment arguments after recreation, or from updateData. Each of these routes goes through
 * createChart, which sets up the axes and then calls setData to attach the bars and the marker.
 */
package com.app.ral.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.app.ral.room.tesla.XYMarkerViewEnerge;
import com.github.mikephil.charting.charts.BarChart;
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

public class EnergyMonitorFragment extends BaseFragment {


    private BarChart chart;

    /**
     * Entries in display order. An entry's index here is its bar's X position and its label index.
     */
    private final ArrayList<TempTendBean> list = new ArrayList<>();


    public EnergyMonitorFragment() {
    }

    /**
     * Also stores the list in the arguments so that a fragment rebuilt through the empty
     * constructor can restore it in onViewCreated.
     */
    public EnergyMonitorFragment(ArrayList<TempTendBean> list) {
        this.list.addAll(list);
        // 系统重建时由参数恢复
        Bundle args = new Bundle();
        args.putSerializable("list", list);
        setArguments(args);
    }

    /**
     * Does nothing when the list is empty. max starts at 0, so the Y axis never extends below 0
     * even when every value is negative.
     */
    private void createChart() {
        if (!list.isEmpty()) {
            float max = 0;
            for (TempTendBean tempTendBean : list) {
                if (tempTendBean.value > max) {
                    max = tempTendBean.value;
                }
            }
            float f = max - (int) max;
            if (f != 0) {
                float F = f * 100;
                int compare = F < 50 ? -1 : F == 50 ? 0 : 1;
            }

            chart.setNoDataText("暂无数据");
            chart.setExtraOffsets(0, 0, 0, 0);
            chart.setDrawGridBackground(false);

            chart.setScaleEnabled(false);

            chart.getAxisRight().setEnabled(false);
            chart.setGridBackgroundColor(Color.TRANSPARENT);
            chart.setBackgroundColor(Color.TRANSPARENT);

            XAxis xAxis = chart.getXAxis();
            YAxis yA1 = chart.getAxisLeft();

            yA1.setAxisMinimum(0f);
            yA1.setAxisMaximum(max);
            yA1.setDrawZeroLine(false);
            YAxis yA2 = chart.getAxisRight();

            xAxis.setEnabled(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawAxisLine(true);
            xAxis.setAxisLineColor(Color.parseColor("#ff3c99ff"));
            xAxis.setAxisLineWidth(1);
            String[] titles = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                titles[i] = list.get(i).time;
            }
            xAxis.setValueFormatter(new IndexAxisValueFormatter(titles));
            yA1.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Y labels are rounded to three decimals: 12.34567 becomes
                    // round(12345.67)/1000 = 12.346.
                    return "" + Math.round(value * 1000f) / 1000f;
                }
            });
            xAxis.setDrawLabels(true);
            xAxis.setTextColor(Color.parseColor("#ff3c99ff"));
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum(list.size());
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setLabelCount(list.size(), false);

            xAxis.setDrawGridLines(false);
            yA2.setDrawGridLines(false);
            yA1.setDrawGridLines(true);
            yA1.enableGridDashedLine(10f, 10f, 0f);

            yA2.setEnabled(false);

            xAxis.setGranularityEnabled(true);
            xAxis.setGranularity(0.5f);
            xAxis.setLabelCount(list.size(), false);
            // These bounds replace the 0..size range set above. With 5 entries the axis runs from
            // -0.48 to 4.5, so bars centred on 0..4 with width 0.6 are not clipped at either edge.
            xAxis.setAxisMinimum(-0.48f);
            xAxis.setAxisMaximum((float) (list.size() - 0.5));


            ArrayList<BarEntry> values = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                // Bar i takes the same index as titles[i], which keeps each time label under its
                // own bar.
                values.add(new BarEntry(i, list.get(i).value));
            }
            setData(values, list);
        }
    }

    /**
     * A null argument is ignored. Otherwise the entries are replaced and the chart is rebuilt,
     * which needs chart to have been set in onViewCreated.
     */
    public void updateData(ArrayList<TempTendBean> data) {
        if (data == null) {
            return;
        }
        list.clear();
        list.addAll(data);
        createChart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read only while the list is still empty, as happens after a rebuild
        // through the empty constructor.
        if (list.isEmpty() && getArguments() != null) {
            list.addAll((ArrayList<TempTendBean>) getArguments().getSerializable("list"));
        }
        chart = getView(R.id.chart);
        createChart();
    }

    /**
     * 设置数据
     */
    public void setData(ArrayList<BarEntry> values, List<TempTendBean> data) {
        BarDataSet set1;


        set1 = new BarDataSet(values, "");
        set1.setDrawValues(false);
        set1.setValueTextSize(10f);
        set1.setColor(Color.parseColor("#ff3c99ff"));
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.parseColor("#ff3c99ff"));
        chart.getLegend().setEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.getAxisRight().setEnabled(false);

        chart.getDescription().setEnabled(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        XYMarkerViewEnerge mv = new XYMarkerViewEnerge(getContext(), chart.getDefaultValueFormatter(), data);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart
        BarData data1 = new BarData(dataSets);
        // The width is in X-axis units, which leaves 0.4 of a unit between neighbouring bars.
        data1.setBarWidth(0.6f);
        chart.moveViewToX(data1.getEntryCount());
        chart.setData(data1);
        chart.invalidate();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public int getContentView() {
        return R.layout.energy_monitor_layout;
    }
}
