/*
 * Gives CallManager its three package-private services. create wraps the providers in an injector,
 * and injectMembers asks each provider once per call and stores the result in the matching field.
 * Nothing is cached here, so a second injection asks the providers again.
 */
package com.mivetor.anchor.sip;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.KeyManager;

import javax.inject.Provider;

import unnamed.MembersInjector;
import unnamed.SettingsStore;

/**
 * CallManager calls inject from its constructor, so these are set before it starts SIP.
 */
public final class CallManagerMembersInjector implements MembersInjector<CallManager> {
  private final Provider<KeyManager> keyManagerProvider;
  private final Provider<StunTests> stunTestsProvider;
  private final Provider<SettingsStore> settingsStoreProvider;

  public CallManagerMembersInjector(Provider<KeyManager> keyManagerProvider, Provider<StunTests> stunTestsProvider, Provider<SettingsStore> settingsStoreProvider) {
    // These checks run only when Java assertions are enabled. Otherwise a null provider is kept
    // and fails with a NullPointerException in injectMembers.
    assert keyManagerProvider != null;
    this.keyManagerProvider = keyManagerProvider;
    assert stunTestsProvider != null;
    this.stunTestsProvider = stunTestsProvider;
    assert settingsStoreProvider != null;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  public static MembersInjector<CallManager> create(Provider<KeyManager> keyManagerProvider, Provider<StunTests> stunTestsProvider, Provider<SettingsStore> settingsStoreProvider) {
    return new CallManagerMembersInjector(keyManagerProvider, stunTestsProvider, settingsStoreProvider);
  }

  @Override
  public void injectMembers(CallManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.keyManager = keyManagerProvider.get();
    instance.stunTests = stunTestsProvider.get();
    instance.settingsStore = settingsStoreProvider.get();
  }
}
