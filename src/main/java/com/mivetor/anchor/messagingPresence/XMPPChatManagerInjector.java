package com.mivetor.anchor.messagingPresence;

import com.mivetor.anchor.security.KeyManager;

import unnamed.BackupManager;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills four XMPPChatManager fields whose names differ from their sources: GroupStore goes into
 * roomStore, SettingsStore into account, and BackupManager into groupRegistry.
 */
public final class XMPPChatManagerInjector implements sm {

    @Override
    public void injectMembers(Object instance) {
        // Any instance that is not an XMPPChatManager throws ClassCastException.
        injectChatManager((XMPPChatManager)instance);
        }

    private final vg<KeyManager> keyManagerProvider;
    private final vg<GroupStore> groupStoreProvider;
    private final vg<SettingsStore> settingsStoreProvider;
    private final vg<BackupManager> backupManagerProvider;

    public XMPPChatManagerInjector(vg<KeyManager> keyManagerProvider, vg<GroupStore> groupStoreProvider, vg<SettingsStore> settingsStoreProvider, vg<BackupManager> backupManagerProvider) {
        // Asserts run only with -ea. Without it, null providers are accepted and fail later on
        // injection.
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
        assert groupStoreProvider != null;
        this.groupStoreProvider = groupStoreProvider;
        assert settingsStoreProvider != null;
        this.settingsStoreProvider = settingsStoreProvider;
        assert backupManagerProvider != null;
        this.backupManagerProvider = backupManagerProvider;
    }

    public static sm<XMPPChatManager> create(vg<KeyManager> keyManagerProvider, vg<GroupStore> groupStoreProvider, vg<SettingsStore> settingsStoreProvider, vg<BackupManager> backupManagerProvider) {
        return new XMPPChatManagerInjector(keyManagerProvider, groupStoreProvider, settingsStoreProvider, backupManagerProvider);
    }

    public void injectChatManager(XMPPChatManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // b() is called once per provider for each injection, in the order shown.
        instance.keyManager = keyManagerProvider.b();
        instance.roomStore = groupStoreProvider.b();
        instance.account = settingsStoreProvider.b();
        instance.groupRegistry = backupManagerProvider.b();
    }

}
