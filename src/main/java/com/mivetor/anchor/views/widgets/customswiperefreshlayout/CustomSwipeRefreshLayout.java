/*
 * A pull-to-refresh container around one scrolling child. When the child is at its top, a downward
 * drag is intercepted; the child is moved down by half the drag distance, and a header added on
 * attach grows to the same height. Releasing at or beyond headerHeight animates the child to that
 * offset and starts a refresh, notifying the header and the RefreshListener. While refreshing,
 * touches go straight to FrameLayout, so the layout stays locked until finishRefreshing posts a
 * reset that animates the child back and clears the flag.
 */
package com.mivetor.anchor.views.widgets.customswiperefreshlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorUpdateListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Designed for pull to refresh
 */
public class CustomSwipeRefreshLayout extends FrameLayout {
    /**
     * When false, both touch hooks defer to FrameLayout and no pull is ever tracked.
     */
    private boolean refreshEnabled = true;

    /**
     * Pull distance in pixels that triggers a refresh. It is also the divisor for the header's
     * progress rate.
     */
    private float headerHeight;
    private float currentY;
    /**
     * Y of the last ACTION_DOWN seen in onInterceptTouchEvent; onTouchEvent measures the drag from
     * it.
     */
    private float startY;

    private boolean refreshing;
    private RefreshListener listener;
    private RefreshHeaderView headerView;
    private View targetView;


    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkChildCount(context, attrs, defStyleAttr);
    }

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null, 0);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void checkChildCount(Context context, AttributeSet attrs, int defStyleAttr) {
        if (isInEditMode()) {
            return;
        }
        if (getChildCount() > 1) {
            throw new RuntimeException("can only have one child widget");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        // The first child is taken as the scrolling target.
        targetView = getChildAt(0);
        // The header is added on the first attach only; a later re-attach keeps it.
        if (targetView != null && headerView == null) {
            // For example, at density 2.0 this gives 140px, which is the threshold for triggering
            // a refresh.
            setHeaderHeight(ViewUtils.dpToPx(context, 70));

            headerView = new RefreshHeaderView(context);
            // The header starts hidden at up to 100dp tall; during a pull its height is
            // overwritten with the current translation.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 100));
            layoutParams.gravity = Gravity.TOP;
            headerView.setVisibility(GONE);
            headerView.setLayoutParams(layoutParams);
            setHeaderView(headerView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!refreshEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        if (refreshing) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                currentY = startY;
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = ev.getY();
                float dy = currentY - startY;
                // A positive dy means the finger moved down. Capturing only when the child cannot
                // scroll further up leaves normal scrolling to the child. Returning true routes
                // the rest of the gesture to onTouchEvent.
                if (dy > 0 && !canChildScrollUp()) {
                    if (headerView != null) {
                        headerView.setVisibility(VISIBLE);
                        headerView.onPullStart(this);
                    }
                    return true;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (!refreshEnabled) {
            return super.onTouchEvent(ev);
        }

        if (refreshing) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                currentY = ev.getY();
                float dy = currentY - startY;
                if (targetView != null) {
                    // The child moves half the finger distance and never goes above its rest
                    // position. For example, a 300px drag gives a 150px translation; with a 140px
                    // headerHeight the rate is about 1.07, which the header clamps to 1.
                    float translationY = Math.max(0, dy / 2);
                    float offsetRate = translationY / headerHeight;
                    if (headerView != null) {
                        headerView.getLayoutParams().height = (int)translationY;
                        headerView.requestLayout();
                        headerView.onPullProgress(this, offsetRate);
                    }
                    targetView.setTranslationY(translationY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (targetView != null && headerView != null) {
                    // The decision uses the child's actual offset, not the last dy. Reaching the
                    // threshold snaps the child to exactly headerHeight and refreshes; anything
                    // less springs it back to 0.
                    if (targetView.getTranslationY() >= headerHeight) {
                        animateTranslation(targetView, headerHeight, headerView);
                        startRefresh();
                    } else {
                        animateTranslation(targetView, 0, headerView);
                    }
                }
                break;
            default:
                return super.onTouchEvent(ev);
        }
        return true;
    }

    private void startRefresh() {
        refreshing = true;
        if (headerView != null) {
            headerView.onRefreshStarted(this);
        }

        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Animates the child's translation over 250ms, and on each frame resizes the header to the
     * child's current offset so the header tracks it.
     */
    private void animateTranslation(final View child, float end, final FrameLayout frameLayout) {
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.translationY(end);
        animator.start();
        animator.setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(View view) {
                float translationY = child.getTranslationY();
                frameLayout.getLayoutParams().height = (int)translationY;
                frameLayout.requestLayout();
            }
        });
    }

    @SuppressLint("ObsoleteSdkInt")
    public boolean canChildScrollUp() {
        if (this.targetView == null) {
            return false;
        } else {
            if (Build.VERSION.SDK_INT < 14) {
                if (this.targetView instanceof AbsListView) {
                    final AbsListView absListView = (AbsListView) this.targetView;
                    return absListView.getChildCount() > 0 && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
                } else {
                    return this.targetView.canScrollVertically(-1) || this.targetView.getScrollY() > 0;
                }
            } else {
                return this.targetView.canScrollVertically(-1);
            }
        }
    }

    /**
     * Runs the 200ms return animation and fires the header and listener completion callbacks only
     * when a target exists, but always clears refreshing so touches are tracked again.
     */
    private void resetRefreshState() {
        if (targetView != null) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(targetView);
            animator.setDuration(200);
            animator.y(targetView.getTranslationY());
            animator.translationY(0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
            if (headerView != null) {
                headerView.onRefreshFinished(this);
            }
            if (listener != null) {
                listener.onRefreshComplete();
            }
        }
        refreshing = false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Posting runs the reset later on the UI thread, so this can be called from a background
     * thread once loading is done.
     */
    public void finishRefreshing() {
        post(new Runnable() {
            @Override
            public void run() {
                resetRefreshState();
            }
        });
    }

    private void setHeaderView(View header) {
        this.addView(header);
    }

    /**
     * Only adds the view as another child; the headerView field and its pull and refresh callbacks
     * are unchanged.
     */
    public void setHeader(View headerView) {
        setHeaderView(headerView);
    }

    public void setHeaderHeight(float headerHeightPx) {
        this.headerHeight = headerHeightPx;
    }

    public void setMaterialRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }
}
