package com.mivetor.anchor.views.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable between the rows of a RecyclerView. The two insets keep the divider
 * away from the list's edges: left and right in a vertical list, top and bottom in a horizontal
 * one. There is no divider after the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private final int insetStart;
    private final int insetEnd;

    /**
     * @param orientation LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0)
     * @param divider     the drawable drawn between rows, at its intrinsic height (or width)
     * @param insetStart  pixels left clear at the left (or top) edge
     * @param insetEnd    pixels left clear at the right (or bottom) edge
     */
    public DividerItemDecoration(Context context, int orientation, Drawable divider, int insetStart, int insetEnd) {
        this.orientation = orientation;
        this.divider = divider;
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawBelowRows(c, parent);
        } else {
            drawRightOfRows(c, parent);
        }
    }

    private void drawBelowRows(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft() + insetStart;
        int right = parent.getWidth() - parent.getPaddingRight() - insetEnd;
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (isLastRow(parent, child)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    private void drawRightOfRows(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop() + insetStart;
        int bottom = parent.getHeight() - parent.getPaddingBottom() - insetEnd;
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (isLastRow(parent, child)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            divider.setBounds(left, top, left + divider.getIntrinsicWidth(), bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || isLastRow(parent, view)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * Rows that are being removed (no adapter position) count as last, so they get no divider.
     */
    private boolean isLastRow(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        return position == RecyclerView.NO_POSITION || adapter == null || position == adapter.getItemCount() - 1;
    }
}
