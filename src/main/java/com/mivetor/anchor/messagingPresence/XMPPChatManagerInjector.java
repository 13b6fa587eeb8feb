/*
 * Fills four package-visible fields of an XMPPChatManager from four providers. keyManager takes a
 * KeyManager, roomStore a GroupStore, account a SettingsStore and groupRegistry a BackupManager.
 * create and the constructor only store the providers. Every injectChatManager call asks each
 * provider afresh. injectMembers routes its untyped argument there through a cast that throws
 * ClassCastException for any other type.
 */
package com.mivetor.anchor.messagingPresence;

import com.mivetor.anchor.security.KeyManager;

import unnamed.BackupManager;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class XMPPChatManagerInjector implements MembersInjector {

    @Override
    public void injectMembers(Object instance) {
        injectChatManager((XMPPChatManager)instance);
        }

    private final Provider<KeyManager> keyManagerProvider;
    private final Provider<GroupStore> groupStoreProvider;
    private final Provider<SettingsStore> settingsStoreProvider;
    private final Provider<BackupManager> backupManagerProvider;

    public XMPPChatManagerInjector(Provider<KeyManager> keyManagerProvider, Provider<GroupStore> groupStoreProvider, Provider<SettingsStore> settingsStoreProvider, Provider<BackupManager> backupManagerProvider) {
        // Null providers are rejected only when assertions are enabled; otherwise the failure
        // surfaces as a NullPointerException on the first injection.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert groupStoreProvider != null;
        this.groupStoreProvider = groupStoreProvider;
        assert settingsStoreProvider != null;
        this.settingsStoreProvider = settingsStoreProvider;
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
    }

    public static MembersInjector<XMPPChatManager> create(Provider<KeyManager> keyManagerProvider, Provider<GroupStore> groupStoreProvider, Provider<SettingsStore> settingsStoreProvider, Provider<BackupManager> backupManagerProvider) {
        return new XMPPChatManagerInjector(keyManagerProvider, groupStoreProvider, settingsStoreProvider, backupManagerProvider);
    }

    public void injectChatManager(XMPPChatManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The assignments run in this order. If a provider throws, the fields before it stay set
        // and the later ones keep whatever they held.
        instance.keyManager = keyManagerProvider.get();
        instance.roomStore = groupStoreProvider.get();
        instance.account = settingsStoreProvider.get();
        instance.groupRegistry = backupManagerProvider.get();
    }

}
