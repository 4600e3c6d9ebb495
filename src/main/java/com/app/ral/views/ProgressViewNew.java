/*
 * Draws a half-circle progress arc that starts at the left and grows clockwise over the top, with
 * a gradient from transparent to solid blue and a dot at its leading end. setCurrentCount turns a
 * value into a sweep of up to 180 degrees against maxCount. A ValueAnimator then moves
 * currentAngle from the last sweep to the new one, invalidating on each frame so onDraw repaints
 * the arc and dot.
 */
package com.app.ral.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.app.devlib.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ProgressViewNew extends View {
    /**
     * Field initialisers run after the View constructor, so getContext() already works inside
     * dipToPx here.
     */
    private int DEFAULT_BORDER_WIDTH = dipToPx(3);//该属性是外层圆形颜色带宽度
    private int DEFAULT_LITLE_WIDTH = dipToPx(3);//该属性是小圆点半径

    private float currentAngle = 0;//当前角度数。这里的角度数是根据所设置的最大值而定的角度，比如360就用到了整个圆，180就用到了半个圆
    private float maxCount = 24;//设置最大值
    private float currentCount = 0;//设置当前值

    private float startAngle = 180;//设置起始角度，比如270就是默认从正上方开始，0默认为正右侧
    private float lastAngle = 180; //上一次的currentAngle
    private int aniSpeed = 500;//设置动画速度

    private static final int DEFAULT_MIN_WIDTH = 200; // px
    /**
     * Locale.US keeps a period as the decimal separator, so Float.parseFloat can read the
     * formatted text back.
     */
    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private ValueAnimator progressAnimator;

    public ProgressViewNew(Context context) {
        super(context);
    }

    public ProgressViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float borderWidth = DEFAULT_BORDER_WIDTH;
        float circleCenter = Utils.dip2px(getContext(),115);
        RectF oval = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWidth);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        SweepGradient shader = new SweepGradient(circleCenter, circleCenter, colors, positions);//中心点x y
        Matrix matrix = new Matrix();
        // SweepGradient runs clockwise from 0 degrees and its colors span only the first half
        // (positions 0 to 0.5); rotating by 175 degrees starts that half just before the arc's
        // start at 180, so the arc fades in from transparent to solid blue toward its end.
        matrix.setRotate(175,circleCenter,circleCenter);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawArc(oval, startAngle, currentAngle, false, paint);
        //画小圆点，在大圆的边缘
        canvas.translate(getWidth() / 2, getHeight() / 2);
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#ff027aff"));
        // Rotating the translated canvas by currentAngle + 180 puts the point (circleCenter, 0) at
        // the arc's end: 180 degrees plus the sweep.
        canvas.rotate(currentAngle + 180);//currentAngle + 180是让圆点跟着大曲线弧度的尾部走
        canvas.drawCircle(circleCenter, 0, DEFAULT_LITLE_WIDTH, mPaint);
        // The net rotation is 360 degrees, which restores the orientation: with currentAngle 45,
        // rotate(225) followed by rotate(135).
        canvas.rotate(-currentAngle + 180);//开始的地方为180
    }

    private int[] colors = {Color.parseColor("#00027aff"), Color.parseColor("#ff027aff")};
    private float[] positions = {0,0.5f};
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec, true);
        int height = measure(heightMeasureSpec, false);
        this.setMeasuredDimension(width, height);
    }

    private int measure(int origin, boolean isWidth) {
        int result = 0;
        int specMode = MeasureSpec.getMode(origin); //获取主视图内部期望的测量规则
        int specSize = MeasureSpec.getSize(origin);
        switch (specMode) {
            // AT_MOST and EXACTLY both take the offered size; otherwise the result is min(200,
            // size), or 200 when size is 0, so a size of 150 gives 150.
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = specSize;  //此方法得到的结果为主视图的信息，是所要显示的。这里因为我的view没有原始属性值，只有主视图，所以直接返回主视图的值
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                //未指定尺寸时最多取默认最小宽度
                result = DEFAULT_MIN_WIDTH;
                result = Math.min(result, specSize);
                if (result == 0)//specSize为0时使用默认最小宽度
                    result = DEFAULT_MIN_WIDTH;
                break;
        }
        return result;
    }

    private int dipToPx(float dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        float f = dip * density;
        // Rounds half away from zero: 3 dp at density 2.75 is 8.25, plus 0.5 is 8.75, which
        // truncates to 8.
        int res = (int) ((f >= 0) ? (f + 0.5f) : (f - 0.5f));

        return res;
    }

    public void setMaxCount(float max) {
        maxCount = max;
    }

    public void setCurrentCount(float currentCounts) {
        Log.e("currentCounts=====", currentCounts+"");
        // The ratio is rounded to two decimals, capped at 1 and mapped onto 180 degrees: with
        // maxCount 24, a count of 6 gives 0.25 and 45 degrees, while 30 gives 1.25, capped to 180.
        float a = Float.parseFloat(df.format(currentCounts/maxCount));
        Log.e("curren=====", a+"");
        if(a>1){
            a=1;
        }
        float angle = 180*a;
        // The animation starts from the angle currently drawn, not from zero.
        lastAngle = currentAngle;
        setAnimation(lastAngle, angle, aniSpeed);
    }

    /**
     * 开启动画
     */
    private void setAnimation(float last, float current, int length) {
        progressAnimator = ValueAnimator.ofFloat(last, current);
        Log.e("last=====", last+"");
        Log.e("current=====", current+"");
        progressAnimator.setDuration(length);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        progressAnimator.start();
    }
}
