package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.splash.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's hands for the account tests: the app's start to the login screen, typing into and
 * tapping the real views, following the screens and services the app starts.
 */
final class Screens {

    private Screens() {
    }

    /** A fresh install started as the launcher does: splash, root, then the login screen. */
    static LoginActivity start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2000);
        return next(next(splash, RootActivity.class), LoginActivity.class);
    }

    /** The next screen the activity started, which must be of the given type, made and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T shown = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return shown;
    }

    /** The started service of the given type (others started before it are passed over). */
    static Intent service(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /**
     * Taps a view. Robolectric never attaches a dialog fragment's window, so what its views post
     * (ButterKnife's re-enabling of clicks after each click) would wait for an attach that never
     * comes; it is run here as attaching runs it.
     */
    static void tap(View view) {
        view.performClick();
        if (!view.isAttachedToWindow()) {
            Object queue = ReflectionHelpers.callInstanceMethod(view, "getRunQueue");
            ReflectionHelpers.callInstanceMethod(queue, "executeActions",
                    ReflectionHelpers.ClassParameter.from(Handler.class, new Handler(Looper.getMainLooper())));
        }
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Half a second of the main looper: what a tap's posts and a short animation need. */
    static void idle() {
        idle(500);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags the row across most of the list's width to the left, as a finger does. */
    static void swipeLeft(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // The row slides out in an animation, which runs on frames.
        ShadowChoreographer.setPaused(false);
        idle(2000);
        ShadowChoreographer.setPaused(true);
    }
}
