/*
 * Fills StunTests' package-visible addressProvider field with one get() from the SettingsStore
 * provider per injectMembers call. create is a static factory equal to the constructor.
 */
package com.mivetor.anchor.network;

import unnamed.MembersInjector;
import javax.inject.Provider;
import unnamed.SettingsStore;

/**
 * StunTests calls inject from its constructor, so addressProvider is set before start reads it.
 */
public final class StunTestsMembersInjector implements MembersInjector<StunTests> {
  private final Provider<SettingsStore> addressProviderSource;

  public StunTestsMembersInjector(Provider<SettingsStore> addressProviderSource) {
    // This null check runs only when assertions are enabled.
    assert addressProviderSource != null;
    this.addressProviderSource = addressProviderSource;
  }

  public static MembersInjector<StunTests> create(Provider<SettingsStore> addressProviderSource) {
    return new StunTestsMembersInjector(addressProviderSource);
  }

  @Override
  public void injectMembers(StunTests instance) {
    // A null instance is rejected before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.addressProvider = addressProviderSource.get();
  }

}
