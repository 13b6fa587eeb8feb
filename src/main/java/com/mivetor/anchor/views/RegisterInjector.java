package com.mivetor.anchor.views;

import com.mivetor.anchor.network.NetworkManager;

import unnamed.sm;
import unnamed.vg;

/**
 * Fills RegisterActivity's networkManager. The null assert only runs with assertions enabled.
 */
public final class RegisterInjector implements sm<RegisterActivity> {
  private final vg<NetworkManager> networkProvider;

  public RegisterInjector(vg<NetworkManager> networkProvider) {
    assert networkProvider != null;
    this.networkProvider = networkProvider;
  }

  public static sm<RegisterActivity> create(vg<NetworkManager> networkProvider) {
    return new RegisterInjector(networkProvider);
  }

  @Override
  public void injectMembers(RegisterActivity instance) {
    // Rejects null before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.networkManager = networkProvider.b();
  }
}
