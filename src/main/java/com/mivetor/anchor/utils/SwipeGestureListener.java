package com.mivetor.anchor.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom listener for detecting swipe events
 */
public class SwipeGestureListener
    implements
        View.OnTouchListener
{
    private final GestureDetector detector;
    /**
     * Only checked in onFling. While disabled, touches still reach the detector and onTouch still
     * returns true on down.
     */
    private boolean enabled = true;

    public SwipeGestureListener(final Context context) {
        detector = new GestureDetector(context, new FlingListener());
    }

    /**
     * {@inheritDoc}
     *
     * Dispatch all touch events to the gesture detector.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returns the detector's result, which is true for every down because onDown returns true.
        return detector.onTouchEvent(event);
    }

    /**
     * Disable listening.
     */
    public void disable() {

        if (enabled) {
            enabled = false;
        }
    }

    /**
     * Enable listening.
     */
    public void enable() {

        if (!enabled) {
            enabled = true;
        }
    }

    /**
     * Whether listening is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This method gets invoked when a swipe to the right is registered.
     */
    public void onSwipeRight() {
        // Intentionally empty
    }

    /**
     * This method gets invoked when a swipe to the left is registered.
     */
    public void onSwipeLeft() {
        // Intentionally empty
    }

    /**
     * This method gets invoked when a swipe upwards is registered.
     */
    public void onSwipeUp() {
        // Intentionally empty
    }

    /**
     * This method gets invoked when a swipe downwards is registered.
     */
    public void onSwipeDown() {
        // Intentionally empty
    }

    /**
     * Helper class that uses a {@link GestureDetector.SimpleOnGestureListener}
     * to perform the specific detection logic.
     */
    private final class FlingListener
        extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning true here lets the detector keep getting the rest of the gesture. Without
            // it no fling would be reported.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onFling(final MotionEvent e1,
                               final MotionEvent e2,
                               final float velocityX,
                               final float velocityY) {
            boolean result = false;
            if (enabled) {
                // Any exception in here, such as a missing start event, is logged and the fling
                // reported as unhandled.
                try {
                    final float diffY = e2.getY() - e1.getY();
                    final float diffX = e2.getX() - e1.getX();

                    // The dominant axis decides the direction. Ties go to the vertical branch.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        // Needs over 100 px of travel and over 100 px/s of speed on that axis.
                        // These are raw pixels, so the distance varies with screen density.
                        if (Math.abs(diffX) > 100
                            && Math.abs(velocityX) > 100) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }

                            result = true;
                        }
                    } else if (Math.abs(diffY) > 100
                        && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }

                        // true only when one of the swipe callbacks ran.
                        result = true;
                    }
                } catch (final Exception exception) {
                    exception.printStackTrace();
                }
            }

            return result;
        }
    }
}
