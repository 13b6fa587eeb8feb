package com.mivetor.anchor.views.helpers.fastScrollWithIndex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivetor.anchor.R;

import unnamed.StringResolver;

/**
 * A thin strip beside a RecyclerView with a handle that follows the list's scroll position.
 * Dragging along the strip jumps the list to the matching row and shows that row's index letter
 * in a circle at the finger. The letter comes from the adapter when it is a StringResolver
 * (resolve(position) gives the letter); other adapters get the handle only.
 */
public class FastScroller extends View {

    private RecyclerView recyclerView;

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handleRect = new RectF();

    private final float handleWidth;
    private final float handleHeight;

    /** Where the handle's centre sits, as a fraction of the strip height (0 = top, 1 = bottom). */
    private float proportion = 0f;
    private boolean dragging = false;
    private String letter = "";

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While dragging the finger decides the position, not the list.
            if (!dragging) {
                updateFromList();
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int accent = ContextCompat.getColor(context, R.color.ceerusBlue);
        handlePaint.setColor(accent);
        handlePaint.setAlpha(160);
        bubblePaint.setColor(accent);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setFakeBoldText(true);
        letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));

        handleWidth = dp(4);
        handleHeight = dp(40);
    }

    /**
     * Attaches the strip to a list. The handle follows that list from now on, and dragging the
     * strip scrolls it. Passing another list detaches the previous one.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        updateFromList();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll()) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setPressed(false);
                    letter = "";
                    invalidate();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!canScroll()) {
            return;
        }

        float height = getHeight();
        float centreX = getWidth() / 2f;
        float centreY = clamp(proportion * height, handleHeight / 2f, height - handleHeight / 2f);

        handleRect.set(centreX - handleWidth / 2f, centreY - handleHeight / 2f,
                centreX + handleWidth / 2f, centreY + handleHeight / 2f);
        canvas.drawRoundRect(handleRect, handleWidth / 2f, handleWidth / 2f, handlePaint);

        if (dragging && letter != null && !letter.isEmpty()) {
            float radius = getWidth() / 2f;
            float bubbleY = clamp(proportion * height, radius, height - radius);
            canvas.drawCircle(centreX, bubbleY, radius, bubblePaint);
            Paint.FontMetrics metrics = letterPaint.getFontMetrics();
            canvas.drawText(letter, centreX, bubbleY - (metrics.ascent + metrics.descent) / 2f, letterPaint);
        }
    }

    /**
     * Scrolls the list so the row under the finger's share of the strip comes to the top.
     */
    private void scrollTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();

        proportion = clamp(y / getHeight(), 0f, 1f);
        int position = Math.round(proportion * (itemCount - 1));

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }

        letter = (adapter instanceof StringResolver) ? ((StringResolver) adapter).resolve(position) : "";
        invalidate();
    }

    /**
     * Moves the handle to match how far the list is scrolled.
     */
    private void updateFromList() {
        if (recyclerView != null) {
            int offset = recyclerView.computeVerticalScrollOffset();
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            proportion = (range > 0) ? clamp((float) offset / range, 0f, 1f) : 0f;
        }
        invalidate();
    }

    /**
     * Only a list with rows to scroll through gets a handle.
     */
    private boolean canScroll() {
        return recyclerView != null
                && recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() > 0
                && getHeight() > 0
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
