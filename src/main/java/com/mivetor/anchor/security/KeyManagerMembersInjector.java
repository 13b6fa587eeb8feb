/*
 * Fills the package-visible settings field of a KeyManager from a Provider of SettingsStore;
 * create builds the injector and injectMembers delegates to injectKeyManager.
 */
package com.mivetor.anchor.security;

import unnamed.MembersInjector;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class KeyManagerMembersInjector implements MembersInjector {

  public KeyManagerMembersInjector(Provider<SettingsStore> keyProvider) {
    assert keyProvider != null;
    this.keyProvider = keyProvider;
  }

  /**
   * A non-KeyManager argument fails here with ClassCastException, while null passes the cast and
   * is rejected in injectKeyManager.
   */
  @Override public void injectMembers(Object instance) {
    injectKeyManager((KeyManager) instance);
  }

  private final Provider<SettingsStore> keyProvider;

  public static MembersInjector<KeyManager> create(Provider<SettingsStore> keyProvider) {
    return new KeyManagerMembersInjector(keyProvider);
  }

  public void injectKeyManager(KeyManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.settings = keyProvider.get();
  }
}
