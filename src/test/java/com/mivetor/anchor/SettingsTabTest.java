/*
 * Robolectric tests of the root screen's Settings tab. SignedIn sets up a signed-in user without a
 * server and opens the root screen on that tab. Each test then clicks entries and checks either
 * the next started activity's intent or the state the click left behind. Changes that need
 * confirmation happen only after the Yes view of the dialog fragment tagged "ConfirmationDF" is
 * tapped.
 */
package com.mivetor.anchor;

import android.content.Intent;
import android.view.View;

import com.mivetor.anchor.views.ConnectivityActivity;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.IncidentLogActivity;
import com.mivetor.anchor.views.LegalActivity;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinCreateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CallLogger;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.mivetor.anchor.Screens.idle;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * Used as the user name in both tests, and as the key that isPasswordRequired is checked
     * against after signing out.
     */
    private static final String USER = "+4915100000010";

    /** Each entry of the settings tab opens its screen; preferred contacts knows it came from here. */
    @Test
    public void entriesOpenTheirScreens() {
        SignedIn.as(USER);
        RootActivity root = SignedIn.settingsTab();

        // Each click consumes the next started intent, so every assertion below sees only the
        // activity its own entry started.
        Intent contacts = click(root, R.id.f_settings_tv_preferred_contacts);
        assertEquals(ContactSelectionActivity.class.getName(), contacts.getComponent().getClassName());
        assertTrue(contacts.getBooleanExtra("startedFromSettings", false));
        assertEquals(PinCreateActivity.class.getName(), click(root, R.id.f_settings_tv_pin).getComponent().getClassName());
        assertEquals(IncidentLogActivity.class.getName(), click(root, R.id.f_settings_tv_incident_log).getComponent().getClassName());
        assertEquals(LegalActivity.class.getName(), click(root, R.id.f_settings_tv_legal).getComponent().getClassName());
        assertEquals(ConnectivityActivity.class.getName(), click(root, R.id.f_settings_tv_connectivity).getComponent().getClassName());
    }

    /** Clearing the call history asks first and then empties it; signing out asks and then needs the password again. */
    @Test
    public void clearCallHistoryAndSignOutAskFirst() {
        SignedIn.as(USER);
        CallLogger calls = SignedIn.get("callLogger");
        // Adds one entry so that clearing has something to remove; the count of 1 below confirms
        // it was recorded.
        calls.addEntry(new unnamed.Contact("Ann", "+4915000000001"), unnamed.CallHistoryEntry2.EventType.OUTGOING_CALL);
        assertEquals(1, calls.getEntries().size());
        RootActivity root = SignedIn.settingsTab();

        root.findViewById(R.id.f_settings_tv_clear_call_history).performClick();
        idle();
        // The first click only shows the confirmation dialog, so the history keeps its entry until
        // Yes is tapped.
        assertEquals(1, calls.getEntries().size());
        confirm(root);
        assertEquals(0, calls.getEntries().size());

        root.findViewById(R.id.toolbarSignOut).performClick();
        idle();
        confirm(root);
        SettingsStore settings = SignedIn.get("settings");
        // After the confirmed sign-out, the settings require the password again for this user, the
        // login screen is started and the root screen finishes.
        assertTrue(settings.isPasswordRequired(USER));
        assertFalse(CeerusApplication.loggedIn);
        assertEquals(LoginActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    /**
     * Runs the main looper after the click so that posted work, such as starting an activity, is
     * done before the intent is read.
     */
    private static Intent click(RootActivity root, int id) {
        root.findViewById(id).performClick();
        idle();
        return shadowOf(root).getNextStartedActivity();
    }

    /** Taps Yes on the confirmation dialog. */
    private static void confirm(RootActivity root) {
        // Precondition: the dialog has been shown and the looper run, as both callers ensure with
        // idle() after their click.
        View yes = ((android.support.v4.app.DialogFragment) root.getSupportFragmentManager().findFragmentByTag("ConfirmationDF"))
                .getDialog().findViewById(R.id.d_confirmation_tv_yes);
        Screens.tap(yes);
    }
}
