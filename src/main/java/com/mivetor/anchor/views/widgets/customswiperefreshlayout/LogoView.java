/*
 * Draws a fixed drawable as a square of logoSizePx, centred in the view. onMeasure sizes the view
 * to the logo plus padding unless a dimension is exact, onSizeChanged records the final size, and
 * onDraw computes the centred bounds from those fields on each draw.
 */
package com.mivetor.anchor.views.widgets.customswiperefreshlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.mivetor.anchor.R;

import android.support.v4.content.ContextCompat;

public class LogoView extends View {
    private Drawable logoDrawable;
    /**
     * Side of the drawn logo in pixels; 36dp by default.
     */
    private int logoSizePx;
    private int width;
    private int height;

    public LogoView(Context context) {
        this(context, null);
    }

    public LogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        logoDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_va_logo_fat_white);
        logoSizePx = ViewUtils.dpToPx(getContext(), 36);
    }

    public void setLogoSizeDp(int logoSizeDp) {
        logoSizePx = ViewUtils.dpToPx(getContext(), logoSizeDp);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only EXACTLY specs are honoured; AT_MOST and UNSPECIFIED both fall back to the logo plus
        // padding. For example, 36dp at density 3.0 is 108px, and with 8px left and right padding
        // the width is 124px.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : logoSizePx + getPaddingRight() + getPaddingLeft();
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : logoSizePx + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer halves centre the square. For example, a 301px width with a 108px logo gives a
        // left of 96 and a right of 204.
        logoDrawable.setBounds(width / 2 - logoSizePx / 2, height / 2 - logoSizePx / 2, width / 2 + logoSizePx / 2, height / 2 + logoSizePx / 2);
        logoDrawable.draw(canvas);
    }
}
