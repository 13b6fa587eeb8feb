package com.mivetor.anchor.views.helpers;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetor.anchor.R;

import javax.inject.Inject;

import unnamed.ComponentHolder;
import unnamed.SettingsStore;
import unnamed.TutorialCallback;

/**
 * A one-time explanation laid over a screen. show() adds a full-size layer to the given root view
 * with a short text for the tutorial type, and records in the settings that the current user has
 * seen it. A tap anywhere removes the layer and tells the callback. Callers check
 * SettingsStore.hasSetupStepDone (or their own record) before showing, so each tutorial appears
 * once.
 */
public class TutorialOverlay {

    /**
     * The screens that have a tutorial. SettingsStore keys the seen flags by the constant names, so
     * renaming a constant loses its stored flag.
     */
    public enum TutorialType {
        TUTORIAL_CONTACTS,
        TUTORIAL_CALL_HISTORY,
        TUTORIAL_MESSAGES,
        TUTORIAL_CHAT_ROOM
    }

    @Inject
    SettingsStore settingsStore;

    private final Activity activity;
    private final ViewGroup root;
    private final TutorialType type;
    private View overlay;

    /**
     * @param root the view the layer is added to; it must be a ViewGroup, usually the activity's
     *             android.R.id.content or its root layout
     */
    public TutorialOverlay(Activity activity, View root, TutorialType type) {
        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.activity = activity;
        this.root = (ViewGroup) root;
        this.type = type;
    }

    /**
     * Shows the layer and marks the tutorial as seen for the current user. Calling it again while
     * the layer is up does nothing.
     */
    public void show(final TutorialCallback callback) {
        if (overlay != null) {
            return;
        }

        overlay = buildOverlay();
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(callback);
            }
        });
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.bringToFront();

        settingsStore.setSetupStepDone(type, settingsStore.getUsername());
    }

    private void dismiss(TutorialCallback callback) {
        if (overlay != null) {
            root.removeView(overlay);
            overlay = null;
            if (callback != null) {
                callback.onTutorialDismissed();
            }
        }
    }

    /**
     * A clickable full-size frame holding a panel with the title, the text and the hint to tap.
     */
    private View buildOverlay() {
        FrameLayout frame = new FrameLayout(activity);
        frame.setClickable(true);

        int padding = dp(24);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackgroundColor(ContextCompat.getColor(activity, R.color.tutorial_panel_background));

        TextView title = new TextView(activity);
        title.setText(titleFor(type));
        title.setTextColor(ContextCompat.getColor(activity, R.color.tutorial_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        panel.addView(title);

        TextView text = new TextView(activity);
        text.setText(textFor(type));
        text.setTextColor(ContextCompat.getColor(activity, R.color.tutorial_text));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(0, dp(12), 0, dp(12));
        panel.addView(text);

        TextView hint = new TextView(activity);
        hint.setText(R.string.tutorial_tap_to_continue);
        hint.setTextColor(ContextCompat.getColor(activity, R.color.tutorial_text));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.END);
        panel.addView(hint);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(padding, padding, padding, padding);
        frame.addView(panel, params);
        return frame;
    }

    private static int titleFor(TutorialType type) {
        switch (type) {
            case TUTORIAL_CALL_HISTORY:
                return R.string.tutorial_call_history_title;
            case TUTORIAL_MESSAGES:
                return R.string.tutorial_messages_title;
            case TUTORIAL_CHAT_ROOM:
                return R.string.tutorial_chat_room_title;
            case TUTORIAL_CONTACTS:
            default:
                return R.string.tutorial_contacts_title;
        }
    }

    private static int textFor(TutorialType type) {
        switch (type) {
            case TUTORIAL_CALL_HISTORY:
                return R.string.tutorial_call_history_text;
            case TUTORIAL_MESSAGES:
                return R.string.tutorial_messages_text;
            case TUTORIAL_CHAT_ROOM:
                return R.string.tutorial_chat_room_text;
            case TUTORIAL_CONTACTS:
            default:
                return R.string.tutorial_contacts_text;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
