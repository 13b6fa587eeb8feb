/*
 * A RelativeLayout that measures itself and its children with the width spec used as the height
 * spec too, so its height follows its width.
 */
package com.mivetor.anchor.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareByWidthRelativeLayout extends RelativeLayout {
	
	public SquareByWidthRelativeLayout(final Context context) {
		super(context);
	}
	
	public SquareByWidthRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquareByWidthRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
	}
	
	public SquareByWidthRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
		// For example, an exact 300px width spec also becomes an exact 300px height spec, and the
		// incoming height spec is ignored.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
