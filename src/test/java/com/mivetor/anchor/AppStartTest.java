/*
 * Drives a fresh install through the launch chain under Robolectric: the splash screen starts
 * RootActivity, RootActivity starts LoginActivity, and the login screen's view is checked as
 * shown. Each screen is built from the intent the one before it fired.
 */
package com.mivetor.anchor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** CeerusApplication, then the launcher: on a fresh install the user lands on the login screen. */
    @Test
    public void freshInstallStartsAtTheLoginScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs what the main looper has queued for the next two seconds, so work the splash screen
        // posts with a delay up to then has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toRoot = shadowOf(splash).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), toRoot.getComponent().getClassName());

        // Building from the fired intent gives RootActivity the same extras a real launch would.
        Activity root = Robolectric.buildActivity(RootActivity.class, toRoot).setup().get();
        Intent toLogin = shadowOf(root).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertTrue(login.findViewById(R.id.a_login_cvp).isShown());
    }
}
