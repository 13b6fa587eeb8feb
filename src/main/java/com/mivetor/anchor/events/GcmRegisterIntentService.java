package com.mivetor.anchor.events;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.sip.CallManager;

import java.util.UUID;

import unnamed.AndroidLogger;
import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.SettingsStore;

/**
 * Registers this device's push token for the logged-in account with the back end, so calls and
 * messages to the account can wake the app. Started by LoginActivity after a successful login while
 * {@link AppLifecycleMonitor#gcmRegistering} is false.
 * <p/>
 * The token names this installation: it is made once and kept in the settings, and the push
 * delivery addresses the device by it.
 */
public class GcmRegisterIntentService extends IntentService {

    // Injected by GcmRegisterIntentServiceInjector.
    SettingsStore settings;
    BackupManager backupManager;
    CallManager callManager;

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    public GcmRegisterIntentService() {
        super("GcmRegisterIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    /**
     * Runs on the service's worker thread. On failure the flag is cleared so that the next login
     * tries again; on success it stays set until the account is wiped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AppLifecycleMonitor.gcmRegistering = true;

        if (!settings.hasUsername() || settings.getUsername().equals("")) {
            AppLifecycleMonitor.gcmRegistering = false;
            return;
        }
        String username = settings.getUsername();

        String token = settings.hasPushRegToken() ? settings.getPushRegToken() : "";
        if (token.equals("")) {
            token = UUID.randomUUID().toString();
        }

        boolean registered = false;
        try {
            registered = backupManager.registerToken(token, username);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (registered) {
            settings.setPushRegToken(token);
            logger.info(tag, "Push token registered");
        } else {
            AppLifecycleMonitor.gcmRegistering = false;
            logger.warning(tag, "Push token registration failed");
        }
    }
}
