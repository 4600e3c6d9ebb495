/*
 * A LinearLayout that paints its background from one GradientDrawable it owns. Each setter changes
 * fill, corners or stroke on that drawable and sets it as the background again, so changes made
 * through different setters add up instead of replacing each other. getGradientDrawable exposes
 * the same object for direct edits.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShapeLinearlayout extends LinearLayout {
	private Context context;
	private GradientDrawable gradientDrawable;

	public ShapeLinearlayout(Context context) {
		super(context);
		this.context=context;
		gradientDrawable = new GradientDrawable();
	}

	public ShapeLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		gradientDrawable = new GradientDrawable();
	}
	public GradientDrawable getGradientDrawable(){
		return gradientDrawable;
	}

	public void setColor(int color) {
		gradientDrawable.setColor(color);
		setBackgroundDrawable(gradientDrawable);
	}

	public void setCornerRadius(float radius) {
		gradientDrawable.setCornerRadius(radius);
		setBackgroundDrawable(gradientDrawable);
	}

	public void setCornerRadius(float topLeftRadius, float topRightRadius, float bottomRightRadius,
								float bottomLeftRadius) {
		// GradientDrawable wants eight values, an x and a y radius per corner in the order
		// top-left, top-right, bottom-right, bottom-left, so each argument is written twice to
		// give round corners.
		float[] cornerRadii = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
				bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
		gradientDrawable.setCornerRadii(cornerRadii);
		setBackground(gradientDrawable);
	}

	public void setStroke(int strokewidth, int strokecolor) {
		gradientDrawable.setStroke(strokewidth, strokecolor);
		setBackgroundDrawable(gradientDrawable);
	}

	public void setBgStyle(int bgcolor, float radius, int strokeWidth, int strokecolor) {
		gradientDrawable.setColor(bgcolor);
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setStroke(strokeWidth, strokecolor);
		setBackgroundDrawable(gradientDrawable);
	}

	/**
	 * @param bgcolor     背景颜色
	 * @param cornerRadii  临近两个有一样的圆角半径
	 * @param strokeWidth
	 * @param strokecolor
	 */
	public void setBgStyle(int bgcolor, float[] cornerRadii, int strokeWidth, int strokecolor) {
		gradientDrawable.setColor(bgcolor);
		// cornerRadii needs the same eight-value layout that the four-radius setCornerRadius
		// builds, two equal values per corner.
		gradientDrawable.setCornerRadii(cornerRadii);
		gradientDrawable.setStroke(strokeWidth, strokecolor);
		setBackground(gradientDrawable);
	}

	/**
	 * dp转px
	 *
	 * @param dpValue
	 * @return
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10dp
		// at density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dpValue * scale + 0.5f);
	}


}
