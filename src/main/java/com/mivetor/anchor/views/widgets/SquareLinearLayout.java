/*
 * A LinearLayout that measures normally and then forces its own size to a square whose side is the
 * smaller of the two incoming spec sizes.
 */
package com.mivetor.anchor.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout{

	public SquareLinearLayout(final Context context) {
		super(context);
	}
	
	public SquareLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareLinearLayout(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
	}
	
	public SquareLinearLayout(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Spec sizes are read regardless of their mode. Children keep the measurements they got
		// from the original specs, not from the square size.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// For example, specs of 400px wide and 250px tall give a 250 by 250 result.
		final int newSize = width <= height ? width : height;
		this.setMeasuredDimension(newSize, newSize);
	}

}
