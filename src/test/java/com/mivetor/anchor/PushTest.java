package com.mivetor.anchor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.events.GcmReceiverService;
import com.mivetor.anchor.events.GcmRegisterIntentService;
import com.mivetor.anchor.views.sqrActivities.RootActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import push.PushDelivery;
import unnamed.BackupManager;
import unnamed.CallHistoryEntry2;
import unnamed.CallLogger;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * After log-in the device registers its push token with the back end; a call and a missed call
     * another user's app announces reach this device through the push stand-in: the missed call is
     * logged and notified, the call starts the connection so the call itself can come in.
     */
    @Test
    public void pushedCallsWakeTheApp() throws Exception {
        Hosts.start();
        String me = Hosts.newAccount(SignedIn.PASSWORD);
        String caller = Hosts.newAccount(SignedIn.PASSWORD);
        Application app = RuntimeEnvironment.getApplication();

        SignedIn.as(me);
        SettingsStore settings = SignedIn.get("settings");
        Robolectric.buildService(GcmRegisterIntentService.class, new Intent(app, GcmRegisterIntentService.class)).create().startCommand(0, 1);
        Hosts.waitFor("push token registered", 30, settings::hasPushRegToken);
        String token = settings.getPushRegToken();
        assertTrue(((Set<?>) Hosts.backend("pushDevices", me)).contains(token));

        SignedIn.as(caller);
        BackupManager callerApp = SignedIn.backupManager();
        assertTrue(callerApp.sendCallEvent(BackupManager.CallLogKind.MISSED_CALL, new ArrayList<>(Arrays.asList(me)), caller, "Caller", ""));
        assertTrue(callerApp.sendCallEvent(BackupManager.CallLogKind.CALL, new ArrayList<>(Arrays.asList(me)), caller, "Caller", ""));

        SignedIn.as(me);
        shadowOf(app).clearStartedServices();
        assertEquals(2, new PushDelivery("https://api.backend.example:5291").deliver(app, me, token));
        assertEquals(0, new PushDelivery("https://api.backend.example:5291").deliver(app, me, token));

        CallLogger calls = SignedIn.get("callLogger");
        Intent missed = shadowOf(app).getNextStartedService();
        Intent call = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmReceiverService.class, missed).create().startCommand(0, 1);
        Hosts.waitFor("missed call logged", 20, () -> calls.getEntries().size() == 1);
        CallHistoryEntry2 entry = calls.getEntries().get(0);
        assertEquals(CallHistoryEntry2.EventType.MISSED_CALL, entry.getEventType());
        assertEquals(caller, entry.getRemoteContact().getNumber());
        Hosts.waitFor("missed-call notification", 20, () ->
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length == 1);

        // A call push matters while the app's connection is down, as when the app is not running.
        ((ConnectionManager) SignedIn.get("connectionManager")).disconnect();
        Robolectric.buildService(GcmReceiverService.class, call).create().startCommand(0, 1);
        Hosts.waitFor("connection started", 20, () -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(ConnectionService.class.getName());
        });
    }

    /**
     * Leaving the app for longer than a screen change counts as background; coming back asks for
     * the PIN and starts restoring the session (ended here, so no session outlives the test).
     */
    @Test
    public void backgroundAndForeground() {
        Hosts.start();
        SignedIn.as(Hosts.newAccount(SignedIn.PASSWORD));
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RootActivity.class).putExtra("NO_PIN", true)).setup();
        assertFalse(AppLifecycleMonitor.getInstance().isInBackground());
        // The first screen of a start restores the session too; the connection is lost meanwhile.
        Hosts.waitFor("the session", 30, () -> ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED);
        ((ConnectionManager) SignedIn.get("connectionManager")).disconnect();

        root.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppLifecycleMonitor.getInstance().isInBackground());
        assertTrue(CeerusApplication.inBackground);

        shadowOf(root.get()).clearNextStartedActivities();
        root.restart().resume();
        assertFalse(AppLifecycleMonitor.getInstance().isInBackground());
        assertEquals(PinActivity.class.getName(), shadowOf(root.get()).getNextStartedActivity().getComponent().getClassName());
        Hosts.waitFor("the session restored", 20, () -> ConnectionManager.getState() != ConnectionManager.ConnectionState.DISCONNECTED);
        ((ConnectionManager) SignedIn.get("connectionManager")).disconnect();
    }
}
