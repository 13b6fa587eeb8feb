/*
 * Copies four dependencies from their providers into a BackupManager's package-private fields when
 * injectMembers is called, so that the BackupManager constructor can build its Api objects from
 * them right after injection. The providers are fixed when the injector is built, either directly
 * or through create, and nothing else is kept between calls.
 */
package unnamed;

import com.mivetor.anchor.security.SecurityStateManager;

import javax.inject.Provider;

/**
 * Fills BackupManager's four package-private fields. Each provider is resolved again on every
 * injection.
 */
public final class BackupManagerMembersInjector implements MembersInjector<BackupManager> {
    private final Provider<SecurityStateManager> securityStateManagerProvider;
    private final Provider<SettingsStore> settingsStoreProvider;
    private final Provider<MessagingController> messagingControllerProvider;
    private final Provider<CallLogger> callLoggerProvider;

    public BackupManagerMembersInjector(Provider<SecurityStateManager> securityStateManagerProvider,
                                        Provider<SettingsStore> settingsStoreProvider,
                                        Provider<MessagingController> messagingControllerProvider,
                                        Provider<CallLogger> callLoggerProvider) {
        // These checks run only when assertions are enabled; otherwise a null provider is stored
        // and fails later, inside injectMembers.
        assert securityStateManagerProvider != null;
        this.securityStateManagerProvider = securityStateManagerProvider;
        assert settingsStoreProvider != null;
        this.settingsStoreProvider = settingsStoreProvider;
        assert messagingControllerProvider != null;
        this.messagingControllerProvider = messagingControllerProvider;
        assert callLoggerProvider != null;
        this.callLoggerProvider = callLoggerProvider;
    }

    public static MembersInjector<BackupManager> create(Provider<SecurityStateManager> securityStateManagerProvider,
                                                        Provider<SettingsStore> settingsStoreProvider,
                                                        Provider<MessagingController> messagingControllerProvider,
                                                        Provider<CallLogger> callLoggerProvider) {
        return new BackupManagerMembersInjector(securityStateManagerProvider, settingsStoreProvider, messagingControllerProvider, callLoggerProvider);
    }

    @Override
    public void injectMembers(BackupManager instance) {
        // A null instance fails here with a clear message, before any provider is asked for a
        // value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The providers are asked in field order; if one throws, the fields before it are already
        // set and the rest keep their old values.
        instance.securityStateManager = securityStateManagerProvider.get();
        instance.settingsStore = settingsStoreProvider.get();
        instance.messagingController = messagingControllerProvider.get();
        instance.callLogger = callLoggerProvider.get();
    }
}
