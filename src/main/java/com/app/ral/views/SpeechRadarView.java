/*
 * Draws RINGS circles that grow from the centre and fade as they grow, each a third of a period
 * behind the one before. While playing, every onDraw requests the next frame. stopPlay clears
 * playing and redraws once, so that redraw paints nothing and ends the loop.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings spreading out from the centre while speech is being listened to.
 */
public class SpeechRadarView extends View {
    private static final long PERIOD = 1500;
    private static final int RINGS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    private long startTime;

    public SpeechRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.parseColor("#ff3c99ff"));
    }

    /**
     * Starts the rings after delay ms.
     */
    public void startPlay(int delay) {
        playing = true;
        // Ring timing counts from the end of the delay, on the same uptime clock that
        // postInvalidateDelayed uses.
        startTime = SystemClock.uptimeMillis() + delay;
        postInvalidateDelayed(delay);
    }

    public void stopPlay() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!playing) {
            return;
        }
        // The radius is capped by the shorter side so the rings stay inside the view.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        for (int i = 0; i < RINGS; i++) {
            // Ring i is offset by i * 500 ms within the 1500 ms period. At elapsed 200 the phases
            // are 0.13, 0.47 and 0.80.
            float phase = ((elapsed + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
            // Alpha falls from 255 to 0 as a ring grows from the centre to the edge.
            paint.setAlpha((int) (255 * (1 - phase)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * phase, paint);
        }
        // The next frame is requested only here, after the playing check, so the loop stops on the
        // first draw after stopPlay.
        postInvalidateOnAnimation();
    }
}
