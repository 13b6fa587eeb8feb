/*
 * Copies the settings store, BackupManager and CallManager into a GcmRegisterIntentService by
 * asking each stored javax.inject Provider once per injectMembers call. The service's
 * onHandleIntent reads settings and backupManager, so injection has to happen before that method
 * runs.
 */
package com.mivetor.anchor.events;

import com.mivetor.anchor.sip.CallManager;

import javax.inject.Provider;

import unnamed.BackupManager;
import unnamed.MembersInjector;
import unnamed.SettingsStore;

/**
 * Fills GcmRegisterIntentService's three package-private fields.
 */
public final class GcmRegisterIntentServiceInjector implements MembersInjector<GcmRegisterIntentService> {
    private final Provider<SettingsStore> settingsProvider;
    private final Provider<BackupManager> backupManagerProvider;
    private final Provider<CallManager> callManagerProvider;

    public GcmRegisterIntentServiceInjector(Provider<SettingsStore> settingsProvider,
                                            Provider<BackupManager> backupManagerProvider,
                                            Provider<CallManager> callManagerProvider) {
        // These checks run only when assertions are enabled. Otherwise a null provider shows up
        // later as a NullPointerException from get() in injectMembers.
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
        assert callManagerProvider != null;
        this.callManagerProvider = callManagerProvider;
    }

    @Override
    public void injectMembers(GcmRegisterIntentService instance) {
        // Fails fast with an explicit message instead of at the first field assignment.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each call overwrites the fields with whatever the providers return at that moment.
        instance.settings = settingsProvider.get();
        instance.backupManager = backupManagerProvider.get();
        instance.callManager = callManagerProvider.get();
    }

    /**
     * Does the same as the constructor, typed as the MembersInjector interface.
     */
    public static MembersInjector<GcmRegisterIntentService> create(Provider<SettingsStore> settingsProvider,
                                                                  Provider<BackupManager> backupManagerProvider,
                                                                  Provider<CallManager> callManagerProvider) {
        return new GcmRegisterIntentServiceInjector(settingsProvider, backupManagerProvider, callManagerProvider);
    }
}
