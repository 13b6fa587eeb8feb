/*
 * Starts the splash activity under Robolectric and keeps following whatever activity the shown one
 * launches, letting three seconds of fake time pass before each check. When no new activity is
 * started within that window, or after ten launches, the activity left on screen is reported. It
 * reports that activity by printing every visible non-empty text in its view tree and drawing its
 * decor view into a bitmap written out as PNG.
 */
package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetor.anchor.views.sqrActivities.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android does it, under Robolectric (README: "Start the app"): CeerusApplication,
 * then the manifest's launcher activity, with its timers let run and each activity it starts
 * followed. Prints the activity that shows and its visible texts, and saves a PNG of its screen
 * to target/start.png. Not a test: Surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // setup() drives the activity through create, start, resume and making it visible, so its
        // view tree is laid out before the loop idles.
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The bound of ten launches stops a chain of activities that keep starting one another;
        // after the tenth, whatever is shown is reported as the result.
        for (int hops = 0; hops < 10; hops++) {
            // Advancing the main looper's clock by three seconds runs delayed tasks posted within
            // that window, such as a splash timer; a task delayed longer fires only in a later
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // getNextStartedActivity consumes the recorded intent, so a null here means the shown
            // activity started nothing during the idle.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("start: " + shown.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            // The new activity replaces the shown one for the next round; the earlier one is left
            // as it is, not finished.
            shown = startedActivity(next);
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("start: showing " + shown.getClass().getName());
        printTexts(root);
        // The system property start.png overrides the default output path.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        save(root, png);
        System.out.println("start: screen saved to " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity startedActivity(Intent intent) {
        try {
            // The class named by the intent's component is loaded by reflection, so the launch
            // target need not be known at compile time.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped so that start() needs to declare only IOException.
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view stops the walk for its whole subtree, since none of its children
        // are shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("start:   [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File png) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never laid
        // out still gives a 1x1 image rather than an exception.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
