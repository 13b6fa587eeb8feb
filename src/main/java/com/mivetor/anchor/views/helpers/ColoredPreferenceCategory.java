package com.mivetor.anchor.views.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.mivetor.anchor.R;

import javax.inject.Inject;

/**
 * Heading of a group of rows on the settings screen. It shows its text as a small bold
 * all-caps title in the settings category colour, with room above it to set the group apart.
 */
public class ColoredPreferenceCategory extends TextView {

    /**
     * Application context, filled by ColoredPreferenceCategoryMembersInjector. The component builds
     * that injector but has no inject method for this class, so the view works from the context
     * it was created with.
     */
    @Inject
    Context context;

    public ColoredPreferenceCategory(Context context) {
        super(context);
        init();
    }

    public ColoredPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColoredPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextColor(ContextCompat.getColor(getContext(), R.color.settings_category_title));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTypeface(getTypeface(), Typeface.BOLD);
        setAllCaps(true);

        float density = getResources().getDisplayMetrics().density;
        int horizontal = (int) (16 * density);
        setPadding(horizontal, (int) (24 * density), horizontal, (int) (8 * density));
    }
}
