/*
 * Helpers for the refresh widgets: dp to pixel conversion and clamping a value to the range from
 * zero to a maximum.
 */
package com.mivetor.anchor.views.widgets.customswiperefreshlayout;

import android.content.Context;

class ViewUtils {
    static int dpToPx(Context context, float dp) {
        // For example, 70dp at density 2.625 is 183.75, plus 0.5 gives 184.25, truncated to 184px.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f); // add 0.5f for rounding
    }

    static float clamp(float max, float input) {
        final float min = 0;

        // Traced with max 1: input 0.5 gives min 0.5 and max 1, then 0.5 survives both steps.
        // Input 1.8 gives 1. Input -0.3 is lifted to 0 by the min check.
        final float containOrderCorrect = Math.min(max, input);
        final float orderCorrect = Math.max(max, input);

        final float containMin = min > containOrderCorrect ? min : containOrderCorrect;
        final float containMax = containMin < orderCorrect ? containMin : orderCorrect;

        return containMax;
    }
}
