/*
 * Header shown by CustomSwipeRefreshLayout, holding one LogoView and reacting to the layout's
 * callbacks. A pull start collapses it to nearly zero scale, and pull progress scales and fades it
 * by the clamped rate. A refresh start spins the logo indefinitely, and a refresh finish stops the
 * spin and scales the header to zero.
 */
package com.mivetor.anchor.views.widgets.customswiperefreshlayout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class RefreshHeaderView extends FrameLayout{

    private ObjectAnimator rotateAnimator;
    private int logoSizeDp;

    private LogoView logoView;

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        logoSizeDp = 36;
        Context context = getContext();

        logoView = new LogoView(context);
        logoView.setLogoSizeDp(logoSizeDp);
        addView(logoView);
    }

    public void setLogoSizeDp(int logoSizeDp) {
        this.logoSizeDp = logoSizeDp;
        logoView.setLogoSizeDp(logoSizeDp);
    }

    /**
     * The animator is built once, bound to the first target passed, and reused for later
     * refreshes. It turns 720 degrees every 3.5 seconds, linearly and without end. A running
     * animator is not restarted.
     */
    private void startRotation(View target) {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(target, "rotation", 0, 720);
            rotateAnimator.setDuration(3500);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.setDuration(3500);
            rotateAnimator.start();
        }
    }

    /**
     * Ends the running rotation at once rather than letting the current cycle finish.
     */
    private void stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.setDuration(0);
            rotateAnimator.reverse();
            rotateAnimator.end();
        }
    }

    public void onPullStart(CustomSwipeRefreshLayout parent) {
        this.setScaleX(0.001f);
        this.setScaleY(0.001f);
    }

    public void onPullProgress(CustomSwipeRefreshLayout parent, float progressRate) {
        // Progress above 1 stays at full size and opacity, and negative progress stays at 0.
        final float normalizedProgressRate = ViewUtils.clamp(1f, progressRate);
        setScaleX(normalizedProgressRate);
        setScaleY(normalizedProgressRate);
        setAlpha(normalizedProgressRate);
    }

    public void onRefreshStarted(CustomSwipeRefreshLayout parent) {
        startRotation(logoView);
    }

    public void onRefreshFinished(CustomSwipeRefreshLayout parent) {
        stopRotation();
        setScaleX(0f);
        setScaleY(0f);
    }


}
