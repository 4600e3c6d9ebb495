/*
 * Draws a single 90° stroked arc whose colour fades along a sweep gradient, as a decorative
 * progress ring. The paint is built once in init from fixed dp sizes, and onDraw only maps the arc
 * onto the view's current bounds.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.app.devlib.util.Utils;

public class RoomDegreeProgress extends View {
    private Paint paintLine;//主线画笔
    private int mStrokeWith = 3;
    /**
     * Both entries have the same RGB in ARGB form; the first has alpha 00 (fully transparent) and
     * the second alpha ff (opaque).
     */
    public static final int[] SWEEP_GRADIENT_COLORS = {
            Color.parseColor("#00027aff"),
            Color.parseColor("#ff027AFF")
    };
    private Context context;

    public RoomDegreeProgress(Context context) {
        super(context);
        init(context);
    }

    public RoomDegreeProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoomDegreeProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * This is the gradient centre on both axes, fixed at 115dp rather than taken from the view's
     * measured size.
     */
    private int raduis;

    private void init(Context context) {
        this.context = context;
        raduis = Utils.dip2px(context, 115);
        paintLine = new Paint();
        // A sweep gradient starts at 0° (3 o'clock) and runs clockwise, so rotating it 175° puts
        // its start at 175°. Over the arc from 180° to 270°, the colour fraction then rises from
        // 5/360 to 95/360, about 0.26 of full opacity.
        SweepGradient sweepGradient = new SweepGradient(raduis, raduis, SWEEP_GRADIENT_COLORS, new float[]{0.0f, 1.0f});
        Matrix matrix = new Matrix();
        matrix.setRotate(175, raduis, raduis);
        sweepGradient.setLocalMatrix(matrix);
        paintLine.setShader(sweepGradient);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND); // 设置外边缘
        paintLine.setStrokeCap(Paint.Cap.ROUND); // 形状
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(Utils.dip2px(context, mStrokeWith));
    }


    @Override
    protected void onDraw(Canvas paramCanvas) {
        super.onDraw(paramCanvas);
        // The oval is inset by mStrokeWith raw pixels. The arc starts at 180° (left) and sweeps
        // 90° clockwise to the top. Passing false draws only the stroke, with no wedge to the
        // centre.
        paramCanvas.drawArc(new RectF(Utils.dip2px(context, 0) + mStrokeWith, Utils.dip2px(context, 0) + mStrokeWith,
                getWidth() - mStrokeWith - Utils.dip2px(context, 0),
                getHeight() - mStrokeWith), 180, 90, false, paintLine);
    }
}
