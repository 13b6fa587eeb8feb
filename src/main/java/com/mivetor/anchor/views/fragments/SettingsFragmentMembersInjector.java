/*
 * Sets the five @Inject fields of a SettingsFragment from five providers, which are taken once, by
 * the constructor or by create(), and kept. Each injectMembers call asks every provider again, so
 * the fields get whatever the providers hand out at that moment.
 */
package com.mivetor.anchor.views.fragments;

import com.mivetor.anchor.security.SecurityStateManager;

import javax.inject.Provider;

import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.MembersInjector;
import unnamed.MessagingController;
import unnamed.SettingsStore;

/**
 * Fills SettingsFragment's five services. The parameters come in the order DaggerAppComponent passes
 * them.
 */
public final class SettingsFragmentMembersInjector implements MembersInjector<SettingsFragment> {
    private final Provider<CallLogger> callLoggerProvider;
    private final Provider<MessagingController> messagingControllerProvider;
    private final Provider<SecurityStateManager> securityStateManagerProvider;
    private final Provider<SettingsStore> settingsStoreProvider;
    private final Provider<BackupManager> backupManagerProvider;

    public SettingsFragmentMembersInjector(
            Provider<CallLogger> callLoggerProvider,
            Provider<MessagingController> messagingControllerProvider,
            Provider<SecurityStateManager> securityStateManagerProvider,
            Provider<SettingsStore> settingsStoreProvider,
            Provider<BackupManager> backupManagerProvider) {
        // These asserts run only when the JVM has assertions enabled. Otherwise a null provider is
        // stored as is and fails later, in injectMembers, when get() is called on it.
        assert callLoggerProvider != null;
        this.callLoggerProvider = callLoggerProvider;
        assert messagingControllerProvider != null;
        this.messagingControllerProvider = messagingControllerProvider;
        assert securityStateManagerProvider != null;
        this.securityStateManagerProvider = securityStateManagerProvider;
        assert settingsStoreProvider != null;
        this.settingsStoreProvider = settingsStoreProvider;
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
    }

    /**
     * Only forwards to the constructor. Callers get the injector as the MembersInjector interface.
     */
    public static MembersInjector<SettingsFragment> create(
            Provider<CallLogger> callLoggerProvider,
            Provider<MessagingController> messagingControllerProvider,
            Provider<SecurityStateManager> securityStateManagerProvider,
            Provider<SettingsStore> settingsStoreProvider,
            Provider<BackupManager> backupManagerProvider) {
        return new SettingsFragmentMembersInjector(callLoggerProvider, messagingControllerProvider,
                securityStateManagerProvider, settingsStoreProvider, backupManagerProvider);
    }

    @Override
    public void injectMembers(SettingsFragment instance) {
        // A null fragment fails here, before any provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Fields are set in declaration order. If one get() throws, the fields after it keep their
        // old values, which are null on a new fragment.
        instance.callLogger = callLoggerProvider.get();
        instance.messagingController = messagingControllerProvider.get();
        instance.securityStateManager = securityStateManagerProvider.get();
        instance.settingsStore = settingsStoreProvider.get();
        instance.backupManager = backupManagerProvider.get();
    }
}
