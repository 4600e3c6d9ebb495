/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served here): the members the app calls; charts keep their data and draw it simply. */
package com.github.mikephil.charting.jobs;

import android.view.View;

/**
 * A job that would scroll a chart's view port to (xValue, yValue); the stand-in charts don't scroll, so it holds only its values.
 */
public class MoveViewJob implements Runnable {
    private final float xValue;
    private final float yValue;

    private MoveViewJob(float xValue, float yValue) {
        this.xValue = xValue;
        this.yValue = yValue;
    }

    public static MoveViewJob getInstance(Object viewPortHandler, float xValue, float yValue, Object transformer, View view) {
        return new MoveViewJob(xValue, yValue);
    }

    @Override
    public void run() {
    }
}
