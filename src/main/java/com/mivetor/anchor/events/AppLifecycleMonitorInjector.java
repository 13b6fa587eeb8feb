/*
 * Copies one value from each of eight javax.inject providers into the matching package-private
 * fields of an AppLifecycleMonitor. The constructor and the static create factory take the
 * providers and only keep them. Nothing is fetched until injectMembers runs, which calls get on
 * every provider each time it is called. This class can write those fields directly because it
 * sits in the same package as AppLifecycleMonitor.
 */
package com.mivetor.anchor.events;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.security.SecurityStateManager;

import javax.inject.Provider;

import unnamed.CallLogger;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.MembersInjector;
import unnamed.MessagingController;
import unnamed.SettingsStore;

/**
 * Fills the eight package-private fields AppLifecycleMonitor uses to restore the session.
 */
public final class AppLifecycleMonitorInjector implements MembersInjector<AppLifecycleMonitor> {
    /**
     * There is one provider for each target field. None is asked for a value when stored, only in
     * injectMembers.
     */
    private final Provider<ConnectionManager> connectionManagerProvider;
    private final Provider<SettingsStore> settingsProvider;
    private final Provider<SecurityStateManager> credentialStoreProvider;
    private final Provider<ContactManager> contactManagerProvider;
    private final Provider<GroupStore> groupStoreProvider;
    private final Provider<CallLogger> callLoggerProvider;
    private final Provider<MessagingController> messagingControllerProvider;
    private final Provider<ConnectivityHandler> connectivityProvider;

    public AppLifecycleMonitorInjector(
            Provider<ConnectionManager> connectionManagerProvider,
            Provider<SettingsStore> settingsProvider,
            Provider<SecurityStateManager> credentialStoreProvider,
            Provider<ContactManager> contactManagerProvider,
            Provider<GroupStore> groupStoreProvider,
            Provider<CallLogger> callLoggerProvider,
            Provider<MessagingController> messagingControllerProvider,
            Provider<ConnectivityHandler> connectivityProvider) {
        // These asserts run only when the runtime has assertions enabled. Otherwise a null
        // provider is stored quietly and fails with a NullPointerException on its first get in
        // injectMembers.
        assert connectionManagerProvider != null;
        this.connectionManagerProvider = connectionManagerProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert credentialStoreProvider != null;
        this.credentialStoreProvider = credentialStoreProvider;
        assert contactManagerProvider != null;
        this.contactManagerProvider = contactManagerProvider;
        assert groupStoreProvider != null;
        this.groupStoreProvider = groupStoreProvider;
        assert callLoggerProvider != null;
        this.callLoggerProvider = callLoggerProvider;
        assert messagingControllerProvider != null;
        this.messagingControllerProvider = messagingControllerProvider;
        assert connectivityProvider != null;
        this.connectivityProvider = connectivityProvider;
    }

    @Override
    public void injectMembers(AppLifecycleMonitor instance) {
        // A null target fails at once with a clear message, before any provider is asked for a
        // value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Every field is overwritten even if it is already set, so injecting the same monitor
        // twice replaces all eight values with whatever the providers return then.
        instance.connectionManager = connectionManagerProvider.get();
        instance.settings = settingsProvider.get();
        instance.credentialStore = credentialStoreProvider.get();
        instance.contactManager = contactManagerProvider.get();
        instance.groupStore = groupStoreProvider.get();
        instance.callLogger = callLoggerProvider.get();
        instance.messagingController = messagingControllerProvider.get();
        instance.connectivity = connectivityProvider.get();
    }

    /**
     * The eight provider types all differ, so passing them out of order here or in the constructor
     * fails to compile rather than filling the wrong field.
     */
    public static MembersInjector<AppLifecycleMonitor> create(
            Provider<ConnectionManager> connectionManagerProvider,
            Provider<SettingsStore> settingsProvider,
            Provider<SecurityStateManager> credentialStoreProvider,
            Provider<ContactManager> contactManagerProvider,
            Provider<GroupStore> groupStoreProvider,
            Provider<CallLogger> callLoggerProvider,
            Provider<MessagingController> messagingControllerProvider,
            Provider<ConnectivityHandler> connectivityProvider) {
        return new AppLifecycleMonitorInjector(connectionManagerProvider, settingsProvider, credentialStoreProvider,
                contactManagerProvider, groupStoreProvider, callLoggerProvider, messagingControllerProvider,
                connectivityProvider);
    }
}
