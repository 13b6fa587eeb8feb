package com.mivetor.anchor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.fragments.SettingsFragment;
import com.mivetor.anchor.views.sqrActivities.RootActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.ContactPrefs;
import unnamed.GroupStore;
import unnamed.MessagingController;
import unnamed.SettingsStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * For screens that need a signed-in user but no server: the state LoginActivity leaves on this
 * device after a log-in (onConnected, then onLoginSucceeded), written through the app's own stores.
 * The app's singletons are the component's, reached through the fields it injects into
 * AppLifecycleMonitor.
 */
final class SignedIn {

    static final String PASSWORD = "Secret-Pass-1";
    static final String PIN = "2468";

    private SignedIn() {
    }

    /** Signs user in on this device, with one preferred contact so the root screen opens. */
    static void as(String user) {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore settings = get("settings");
        SecurityStateManager security = get("credentialStore");

        settings.setUsername(user);
        security.open(context, user);
        if (!security.storePin(PASSWORD)) {   // stores the password (LoginActivity.onConnected)
            throw new IllegalStateException("the password was not stored");
        }
        security.storePassword(PIN);          // the PIN (PinCreateActivity)
        settings.setDisclaimerVersion(user);
        settings.setPasswordRequired(user, false);
        new ContactPrefs(context, user).savePreferredContacts(new ArrayList<>(Arrays.asList("+4915000000001")));
        ((ContactManager) get("contactManager")).connect(user);
        ((GroupStore) get("groupStore")).open(user);
        ((MessagingController) get("messagingController")).start3(PASSWORD);
        ((CallLogger) get("callLogger")).startRecording(PASSWORD);
        settings.setUserWasLoggedIn(true);
    }

    /** The root screen as LoginActivity opens it after a log-in. */
    static RootActivity root() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivity.class);
        intent.putExtra("NO_PIN", true);
        RootActivity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return root;
    }

    /** The root screen on its Settings tab (what the root screen starts at its opening is passed over). */
    static RootActivity settingsTab() {
        RootActivity root = root();
        shadowOf(root).getNextStartedActivity();
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(3, false);
        Screens.idle();
        return root;
    }

    /** The component's REST facade (as the settings tab gets it injected). */
    static BackupManager backupManager() {
        SettingsFragment holder = new SettingsFragment();
        ComponentHolder.INSTANCE.getComponent().inject(holder);
        try {
            Field f = SettingsFragment.class.getDeclaredField("backupManager");
            f.setAccessible(true);
            return (BackupManager) f.get(holder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One of the component's objects, by the name AppLifecycleMonitor gives its field. */
    @SuppressWarnings("unchecked")
    static <T> T get(String field) {
        AppLifecycleMonitor monitor = AppLifecycleMonitor.getInstance();
        try {
            Field f = AppLifecycleMonitor.class.getDeclaredField(field);
            f.setAccessible(true);
            if (f.get(monitor) == null) {
                ComponentHolder.INSTANCE.getComponent().inject(monitor);
            }
            return (T) f.get(monitor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
