package com.mivetor.anchor.events;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AndroidLogger;
import unnamed.CallLogger;
import unnamed.Callbacks;
import unnamed.ComponentHolder;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.Logger;
import unnamed.MessageDatabaseHelper;
import unnamed.MessagingController;
import unnamed.SettingsStore;

/**
 * Tells whether the app is in the foreground, from the activities' resume and pause events.
 * <p/>
 * The app counts as gone to the background only when no activity resumes within
 * {@link #BACKGROUND_DELAY_MS} of a pause, so moving from one screen to the next is not seen as
 * leaving. Until an activity resumes again, {@link #isInBackground()} stays true; screens read it
 * in onResume before calling super.onResume to decide whether to ask for the PIN.
 * <p/>
 * Listeners hear onComplete when the app went to the background and onHide when it came back. On
 * coming back the account session is restored if the connection was lost meanwhile.
 */
public class AppLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    private static final long BACKGROUND_DELAY_MS = 500;

    private static AppLifecycleMonitor instance;

    /**
     * True from the start of a push registration (LoginActivity) until the account is wiped
     * (SecurityStateManager) or the registration fails, so the registration runs once per login.
     */
    public static volatile boolean gcmRegistering = false;

    // Injected by AppLifecycleMonitorInjector, the first time a session is to be restored.
    ConnectionManager connectionManager;
    SettingsStore settings;
    SecurityStateManager credentialStore;
    ContactManager contactManager;
    GroupStore groupStore;
    CallLogger callLogger;
    MessagingController messagingController;
    ConnectivityHandler connectivity;

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    private final List<Callbacks> listeners = new CopyOnWriteArrayList<Callbacks>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both are touched only on the main thread, where the lifecycle events arrive.
     */
    private boolean foreground = false;
    private boolean paused = true;

    private Application application;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (foreground && paused) {
                foreground = false;
                logger.info(tag, "App went to the background");
                for (Callbacks listener : listeners) {
                    listener.onComplete();
                }
            }
        }
    };

    private AppLifecycleMonitor() {
    }

    public static synchronized AppLifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new AppLifecycleMonitor();
        }
        return instance;
    }

    /**
     * Starts listening to the application's activities.
     */
    public void register(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Callbacks listener) {
        listeners.add(listener);
    }

    public void removeListener(Callbacks listener) {
        listeners.remove(listener);
    }

    public boolean isInBackground() {
        return !foreground;
    }

    /**
     * Whether push messages can be registered for on this device: the registration service must
     * be declared in the app's manifest.
     */
    public boolean checkPlayServices(Activity activity) {
        Intent intent = new Intent(activity, GcmRegisterIntentService.class);
        boolean available = activity.getPackageManager().resolveService(intent, 0) != null;
        if (!available) {
            logger.warning(tag, "Push registration service is not available");
        }
        return available;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        handler.removeCallbacks(backgroundCheck);

        if (wasBackground) {
            logger.info(tag, "App came to the foreground");
            for (Callbacks listener : listeners) {
                listener.onHide();
            }
            restoreSession();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        handler.removeCallbacks(backgroundCheck);
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MS);
    }

    /**
     * Restores the stored account's session when the connection was lost while the app was away,
     * the same way ConnectionService restores it when started: with the stored PIN, unless the
     * account needs its password entered again. The login and welcome screens log in themselves.
     */
    private void restoreSession() {
        if (!ConnectionManager.getState().equals(ConnectionManager.ConnectionState.DISCONNECTED)
                || LoginActivity.isActive() || WelcomeActivity.isActive()) {
            return;
        }

        if (settings == null) {
            ComponentHolder.INSTANCE.getComponent().inject(this);
        }

        // An empty stored username is treated the same as having none.
        if (!settings.hasUsername() || settings.getUsername().equals("")) {
            return;
        }
        final String username = settings.getUsername();

        if (settings.hasPasswordRequired(username) && settings.isPasswordRequired(username)) {
            return;
        }

        if (!connectivity.isInitialised()) {
            connectivity.initialise();
        }

        if (!credentialStore.isOpen()) {
            credentialStore.open(application.getApplicationContext(), username);
        }

        final String password = credentialStore.hasPinStore() ? credentialStore.getPin() : null;
        if (password == null || password.equals("")) {
            // The PIN is expected but missing, so the user has to log in again.
            settings.setPasswordRequired(username, true);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                MessageDatabaseHelper.getInstance(application.getApplicationContext(), password, username);

                if (!groupStore.isOpen()) {
                    groupStore.open(username);
                }
                if (!contactManager.isConnected()) {
                    contactManager.connect(username);
                }
                if (!messagingController.isStarted()) {
                    messagingController.start3(password);
                }
                if (!callLogger.isRecording()) {
                    callLogger.startRecording(password);
                }

                connectionManager.startSession(username, password);
            }
        }).start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
