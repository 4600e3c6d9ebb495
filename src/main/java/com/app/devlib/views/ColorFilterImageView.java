/*
 * An image view that switches its drawn image between grayscale and normal colour by installing a
 * saturation ColorMatrix as its colour filter.
 */
package com.app.devlib.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ColorFilterImageView extends AppCompatImageView {
	Context context;

	public ColorFilterImageView(Context context) {
		super(context);
		init(context);
	}

	public ColorFilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorFilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		this.context=context;
	}



	//图片灰度处理
	public void setImgColorFilter(boolean isFilter) {

		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 removes all colour and 1 is the identity matrix, so false restores the
		// original look by installing a neutral filter rather than removing it.
		matrix.setSaturation(isFilter ? 0 : 1);  //设置饱和度
		this.setColorFilter(new ColorMatrixColorFilter(matrix));
	}


}
