package com.mivetor.anchor.views.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable between the rows of a RecyclerView, kept clear of the list's edges by
 * two insets. In a vertical list the insets are left and right; in a horizontal list they are top
 * and bottom. No divider follows the last row.
 */
public class InsetDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private final int insetStart;
    private final int insetEnd;

    /**
     * @param orientation LinearLayoutManager.VERTICAL or HORIZONTAL
     * @param insetStart  pixels kept clear at the left (or top) edge
     * @param insetEnd    pixels kept clear at the right (or bottom) edge
     */
    public InsetDividerItemDecoration(Context context, int orientation, Drawable divider, int insetStart, int insetEnd) {
        this.orientation = orientation;
        this.divider = divider;
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft() + insetStart;
        int right = parent.getWidth() - parent.getPaddingRight() - insetEnd;
        int childCount = parent.getChildCount();
        // The last child gets no divider below it.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop() + insetStart;
        int bottom = parent.getHeight() - parent.getPaddingBottom() - insetEnd;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Room for the divider is made after every row but the last.
        int position = parent.getChildAdapterPosition(view);
        int last = parent.getAdapter() != null ? parent.getAdapter().getItemCount() - 1 : -1;
        if (position == RecyclerView.NO_POSITION || position == last) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
