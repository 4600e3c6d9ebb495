/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served here): the members the app calls; charts keep their data and draw it simply. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * Draws its data over the whole axis range, with the left axis' grid and labels and the x axis' labels;
 * a touch highlights the nearest entry and shows the marker there. It has no zoom, drag or view port.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    private static final float LABEL_SPACE = 60f;
    protected T data;
    private String noDataText = "No chart data available.";
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private MarkerView marker;
    private Highlight highlight;
    private boolean touchEnabled = true;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private final float[] extraOffsets = new float[4];
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(24f);
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public ValueFormatter getDefaultValueFormatter() {
        return new ValueFormatter() {
        };
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    // the stand-in always shows the whole range: no zoom, drag, scrolling or logging
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
    }

    public void moveViewToX(float xValue) {
    }

    public void setLogEnabled(boolean enabled) {
    }

    protected float minX() {
        return Float.isNaN(xAxis.getAxisMinimum()) ? dataBound(true, false) - 0.5f : xAxis.getAxisMinimum();
    }

    protected float maxX() {
        return Float.isNaN(xAxis.getAxisMaximum()) ? dataBound(true, true) + 0.5f : xAxis.getAxisMaximum();
    }

    protected float minY() {
        return Float.isNaN(axisLeft.getAxisMinimum()) ? Math.min(0f, dataBound(false, false)) : axisLeft.getAxisMinimum();
    }

    protected float maxY() {
        float max = Float.isNaN(axisLeft.getAxisMaximum()) ? dataBound(false, true) : axisLeft.getAxisMaximum();
        return max > minY() ? max : minY() + 1f;
    }

    private float dataBound(boolean ofX, boolean max) {
        float bound = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = ofX ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                bound = max ? Math.max(bound, v) : Math.min(bound, v);
            }
        }
        return bound == Float.MAX_VALUE || bound == -Float.MAX_VALUE ? 0f : bound;
    }

    protected float pixelX(float x) {
        return content.left + (x - minX()) / (maxX() - minX()) * content.width();
    }

    protected float pixelY(float y) {
        return content.bottom - (y - minY()) / (maxY() - minY()) * content.height();
    }

    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        content.set(LABEL_SPACE + extraOffsets[0], paint.getTextSize() + extraOffsets[1],
                getWidth() - paint.getTextSize() - extraOffsets[2], getHeight() - LABEL_SPACE - extraOffsets[3]);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        // The legend, the description and the right axis are kept but never drawn here, unlike
        // MPAndroidChart, which draws all three by default.
        drawLeftAxis(canvas);
        drawXAxis(canvas);
        drawData(canvas);
        if (highlight != null && marker != null) {
            canvas.save();
            // The marker is centred above the point here, whereas MPAndroidChart's MarkerView
            // draws with its top-left corner at the point unless an offset is given.
            canvas.translate(pixelX(highlight.getX()) - marker.getWidth() / 2f, pixelY(highlight.getY()) - marker.getHeight());
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private void drawLeftAxis(Canvas canvas) {
        if (!axisLeft.isEnabled()) {
            return;
        }
        int steps = 5;
        paint.setTextAlign(Paint.Align.RIGHT);
        // This always draws six dashed grid lines with labels, whatever setDrawGridLines,
        // setDrawLabels or setLabelCount say; MPAndroidChart honours those settings.
        for (int i = 0; i <= steps; i++) {
            float value = minY() + (maxY() - minY()) * i / steps;
            float y = pixelY(value);
            paint.setColor(Color.LTGRAY);
            paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0f));
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setPathEffect(null);
            paint.setColor(axisLeft.getTextColor());
            canvas.drawText(axisLeft.getFormattedLabel(value), content.left - 8f, y, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        paint.setColor(xAxis.getTextColor());
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        // The x axis is drawn at the bottom with a label at each whole number, while
        // MPAndroidChart puts it at the top by default and spaces labels by label count and
        // granularity.
        for (int x = (int) Math.ceil(minX()); x <= maxX(); x++) {
            canvas.drawText(xAxis.getFormattedLabel(x), pixelX(x), content.bottom + paint.getTextSize() + 8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        // Any touch event, moves included, highlights the entry nearest in x, and nothing but
        // setData or clear removes it; in MPAndroidChart a tap on the highlighted entry clears the
        // highlight.
        Entry nearest = null;
        int nearestSet = 0;
        List<? extends IDataSet<? extends Entry>> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            for (int i = 0; set.isHighlightEnabled() && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(pixelX(e.getX()) - event.getX()) < Math.abs(pixelX(nearest.getX()) - event.getX())) {
                    nearest = e;
                    nearestSet = s;
                }
            }
        }
        if (nearest != null) {
            highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
            if (marker != null) {
                marker.refreshContent(nearest, highlight);
            }
            invalidate();
        }
        return true;
    }

    public Highlight getHighlight() {
        return highlight;
    }
}
