/*
 * Fills NetworkManager's package-visible stunTests and connectivityHandler fields, each with one
 * get() from its own provider per injectMembers call.
 */
package com.mivetor.anchor.network;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class NetworkManagerMembersInjector implements MembersInjector<NetworkManager> {
  private final Provider<StunTests> stunTestsProvider;
  private final Provider<ConnectivityHandler> connectivityHandlerProvider;

  public NetworkManagerMembersInjector(
      Provider<StunTests> stunTestsProvider,
      Provider<ConnectivityHandler> connectivityHandlerProvider) {
    // Null providers are caught here only when assertions are enabled; otherwise a null provider
    // fails with a NullPointerException at injectMembers.
    assert stunTestsProvider != null;
    this.stunTestsProvider = stunTestsProvider;
    assert connectivityHandlerProvider != null;
    this.connectivityHandlerProvider = connectivityHandlerProvider;
  }

  public static MembersInjector<NetworkManager> create(
      Provider<StunTests> stunTestsProvider,
      Provider<ConnectivityHandler> connectivityHandlerProvider) {
    return new NetworkManagerMembersInjector(stunTestsProvider, connectivityHandlerProvider);
  }

  @Override
  public void injectMembers(NetworkManager instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each injection calls get() anew, so whether instances are shared across managers depends on
    // the providers.
    instance.stunTests = stunTestsProvider.get();
    instance.connectivityHandler = connectivityHandlerProvider.get();
  }

}
