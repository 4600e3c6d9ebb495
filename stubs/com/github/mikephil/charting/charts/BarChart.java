/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served here): the members the app calls; charts keep their data and draw it simply. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float halfWidth = data.getBarWidth() / 2f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                boolean highlighted = getHighlight() != null && getHighlight().getX() == e.getX();
                // A highlighted bar takes the highlight colour at full opacity, whereas
                // MPAndroidChart overlays it with the set's highlight alpha.
                paint.setColor(highlighted ? set.getHighLightColor() : set.getColor());
                canvas.drawRect(pixelX(e.getX() - halfWidth), pixelY(e.getY()), pixelX(e.getX() + halfWidth), pixelY(Math.max(minY(), 0f)), paint);
            }
        }
    }
}
