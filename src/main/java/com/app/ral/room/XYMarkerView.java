/*
 * Chart marker that shows the time and indoor temperature of the highlighted point. The entry's X
 * value is used as an index into the list passed to the constructor, so entries must sit at
 * integer positions 0 to size − 1 in that list's order. The Y value is shown with one decimal
 * place.
 */
package com.app.ral.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {

    private TextView date_tv, temp_tv;
    private DecimalFormat format;

    private IAxisValueFormatter axisValueFormatter;

    private List<TempTendBean> dataList;

    public XYMarkerView(Context context, IAxisValueFormatter axisValueFormatter, List<TempTendBean> list) {
        super(context, R.layout.chart_mv);

        this.axisValueFormatter = axisValueFormatter;

        date_tv = findViewById(R.id.date_tv);
        temp_tv = findViewById(R.id.temp_tv);

        // The pattern gives one decimal and no forced leading zero, e.g. 23.46 becomes "23.5" and
        // 0.5 becomes ".5".
        format = new DecimalFormat("###.0");

        dataList = list;
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // X is truncated to an int index, e.g. 2.0 reads the third bean's time.
        date_tv.setText(dataList.get((int) e.getX()).time);
        temp_tv.setText("室内温度: " + format.format(e.getY()) + "℃");
        // The super call measures and lays out the marker again after the text changes.
        super.refreshContent(e, highlight);
    }
}
