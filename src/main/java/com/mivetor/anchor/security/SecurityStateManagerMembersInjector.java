/*
 * Fills the four dependency fields of SecurityStateManager from providers. Each call to
 * injectMembers takes a fresh get() from every provider and assigns the result straight to the
 * package-private fields.
 */
package com.mivetor.anchor.security;

import com.mivetor.anchor.connection.ConnectionManager;

import unnamed.BackupManager;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class SecurityStateManagerMembersInjector implements MembersInjector<SecurityStateManager> {
  private final Provider<KeyManager> keyManagerProvider;
  private final Provider<ConnectionManager> connectionProvider;
  private final Provider<SettingsStore> storeProvider;
  private final Provider<BackupManager> moduleProvider;

  public SecurityStateManagerMembersInjector(Provider<KeyManager> keyManagerProvider,                             Provider<ConnectionManager> connectionProvider,
                             Provider<SettingsStore> storeProvider,                             Provider<BackupManager> moduleProvider) {
    // These asserts run only when assertions are enabled. Otherwise a null provider is accepted
    // here and fails later in injectMembers.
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
    // A null instance is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyManager = keyManagerProvider.get();
    instance.connectionManager = connectionProvider.get();
    instance.settings = storeProvider.get();
    instance.notifier = moduleProvider.get();
  }

  /**
   * A static factory with the same arguments as the constructor. It returns the injector as the
   * MembersInjector interface.
   */
  public static MembersInjector<SecurityStateManager> create(
      Provider<KeyManager> keyManagerProvider,
      Provider<ConnectionManager> connectionProvider,
      Provider<SettingsStore> storeProvider,
      Provider<BackupManager> moduleProvider) {
    return new SecurityStateManagerMembersInjector(keyManagerProvider, connectionProvider, storeProvider, moduleProvider);
  }
}
