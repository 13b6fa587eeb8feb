/*
 * Injects the single networkManager field of a RegisterActivity from a NetworkManager provider,
 * calling get() once per injectMembers call.
 */
package com.mivetor.anchor.views;

import com.mivetor.anchor.network.NetworkManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class RegisterInjector implements MembersInjector<RegisterActivity> {
  private final Provider<NetworkManager> networkProvider;

  public RegisterInjector(Provider<NetworkManager> networkProvider) {
    // This is only an assert, so the null check is skipped when assertions are off.
    assert networkProvider != null;
    this.networkProvider = networkProvider;
  }

  public static MembersInjector<RegisterActivity> create(Provider<NetworkManager> networkProvider) {
    return new RegisterInjector(networkProvider);
  }

  @Override
  public void injectMembers(RegisterActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.networkManager = networkProvider.get();
  }
}
