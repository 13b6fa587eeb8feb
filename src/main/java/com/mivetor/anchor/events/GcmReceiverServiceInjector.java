/*
 * Copies six dependencies into a GcmReceiverService. The constructor, or create, stores one
 * javax.inject Provider per field, and each injectMembers call asks every provider once and writes
 * the result into the matching field. The service's onHandleIntent and onMissedCall read these
 * fields without null checks, so injection has to happen before the service handles an intent. A
 * repeated call simply overwrites the fields with new provider results.
 */
package com.mivetor.anchor.events;

import android.content.Context;

import com.mivetor.anchor.security.SecurityStateManager;

import javax.inject.Provider;

import unnamed.CallLogger;
import unnamed.ContactManager;
import unnamed.MembersInjector;
import unnamed.MissedCallRegistry;
import unnamed.SettingsStore;

/**
 * Fills GcmReceiverService's six package-private fields.
 */
public final class GcmReceiverServiceInjector implements MembersInjector<GcmReceiverService> {
    private final Provider<MissedCallRegistry> missedCallRegistryProvider;
    private final Provider<SettingsStore> settingsProvider;
    private final Provider<SecurityStateManager> credentialStoreProvider;
    private final Provider<ContactManager> contactManagerProvider;
    private final Provider<CallLogger> callLoggerProvider;
    private final Provider<Context> contextProvider;

    public GcmReceiverServiceInjector(Provider<MissedCallRegistry> missedCallRegistryProvider,
                                      Provider<SettingsStore> settingsProvider,
                                      Provider<SecurityStateManager> credentialStoreProvider,
                                      Provider<ContactManager> contactManagerProvider,
                                      Provider<CallLogger> callLoggerProvider,
                                      Provider<Context> contextProvider) {
        // These checks run only when Java assertions are enabled. Otherwise a null provider is
        // stored silently and fails later with a NullPointerException on get() inside
        // injectMembers.
        assert missedCallRegistryProvider != null;
        this.missedCallRegistryProvider = missedCallRegistryProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert credentialStoreProvider != null;
        this.credentialStoreProvider = credentialStoreProvider;
        assert contactManagerProvider != null;
        this.contactManagerProvider = contactManagerProvider;
        assert callLoggerProvider != null;
        this.callLoggerProvider = callLoggerProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public void injectMembers(GcmReceiverService instance) {
        // A null service is rejected up front, so the error names the cause instead of surfacing
        // at the first field assignment.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Providers are queried in field order. Whether each one returns a shared object or a new
        // one is up to the provider, not this class.
        instance.missedCallRegistry = missedCallRegistryProvider.get();
        instance.settings = settingsProvider.get();
        instance.credentialStore = credentialStoreProvider.get();
        instance.contactManager = contactManagerProvider.get();
        instance.callLogger = callLoggerProvider.get();
        instance.context = contextProvider.get();
    }

    /**
     * Static factory that does the same as the constructor, returning the injector typed as its
     * MembersInjector interface.
     */
    public static MembersInjector<GcmReceiverService> create(Provider<MissedCallRegistry> missedCallRegistryProvider,
                                                            Provider<SettingsStore> settingsProvider,
                                                            Provider<SecurityStateManager> credentialStoreProvider,
                                                            Provider<ContactManager> contactManagerProvider,
                                                            Provider<CallLogger> callLoggerProvider,
                                                            Provider<Context> contextProvider) {
        return new GcmReceiverServiceInjector(missedCallRegistryProvider, settingsProvider, credentialStoreProvider,
                contactManagerProvider, callLoggerProvider, contextProvider);
    }
}
