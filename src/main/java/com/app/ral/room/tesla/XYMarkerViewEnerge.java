/*
 * Chart marker for electricity use. After the base marker's own refresh, it writes the highlighted
 * entry's y value in kWh with two decimals.
 */
package com.app.ral.room.tesla;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.app.ral.room.XYMarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The chart marker of XYMarkerView, showing a bar's electricity use.
 */
@SuppressLint("ViewConstructor")
public class XYMarkerViewEnerge extends XYMarkerView {
    private final TextView temp_tv;
    private final DecimalFormat format = new DecimalFormat("0.00");

    public XYMarkerViewEnerge(Context context, ValueFormatter valueFormatter, List<TempTendBean> list) {
        super(context, valueFormatter, list);
        temp_tv = findViewById(R.id.temp_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // super runs first so the base marker's content is updated before this line is written.
        super.refreshContent(e, highlight);
        // A y of 12.5, for example, shows as 用电量: 12.50kWh.
        temp_tv.setText("用电量: " + format.format(e.getY()) + "kWh");
    }
}
