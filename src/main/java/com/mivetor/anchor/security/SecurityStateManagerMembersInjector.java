package com.mivetor.anchor.security;

import com.mivetor.anchor.connection.ConnectionManager;

import unnamed.BackupManager;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills the four package-private fields of SecurityStateManager, taking each value from its
 * provider at injection time.
 */
public final class SecurityStateManagerMembersInjector implements sm<SecurityStateManager> {
  private final vg<KeyManager> keyManagerProvider;
  private final vg<ConnectionManager> connectionProvider;
  private final vg<SettingsStore> storeProvider;
  private final vg<BackupManager> moduleProvider;

  /**
   * The asserts check the providers only when assertions are enabled. A null provider otherwise
   * fails later, in injectMembers().
   */
  public SecurityStateManagerMembersInjector(vg<KeyManager> keyManagerProvider,                             vg<ConnectionManager> connectionProvider,
                             vg<SettingsStore> storeProvider,                             vg<BackupManager> moduleProvider) {
    assert keyManagerProvider != null;
    this.keyManagerProvider = keyManagerProvider;
    assert connectionProvider != null;
    this.connectionProvider = connectionProvider;
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert moduleProvider != null;
    this.moduleProvider = moduleProvider;
  }

  @Override
  public void injectMembers(SecurityStateManager instance) {
    // A null instance is rejected explicitly before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyManager = keyManagerProvider.b();
    instance.connectionManager = connectionProvider.b();
    instance.settings = storeProvider.b();
    instance.notifier = moduleProvider.b();
  }

  public static sm<SecurityStateManager> create(
      vg<KeyManager> keyManagerProvider,
      vg<ConnectionManager> connectionProvider,
      vg<SettingsStore> storeProvider,
      vg<BackupManager> moduleProvider) {
    return new SecurityStateManagerMembersInjector(keyManagerProvider, connectionProvider, storeProvider, moduleProvider);
  }
}
