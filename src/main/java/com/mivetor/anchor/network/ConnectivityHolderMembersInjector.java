/*
 * Sets ConnectivityHolder's package-visible connectivityHandler field from a provider. create is a
 * static factory equal to the constructor.
 */
package com.mivetor.anchor.network;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ConnectivityHolderMembersInjector
    implements MembersInjector<ConnectivityHolder> {
  private final Provider<ConnectivityHandler> connectivityHandlerProvider;

  public ConnectivityHolderMembersInjector(
      Provider<ConnectivityHandler> connectivityHandlerProvider) {
    assert connectivityHandlerProvider != null;
    this.connectivityHandlerProvider = connectivityHandlerProvider;
  }

  public static MembersInjector<ConnectivityHolder> create(
      Provider<ConnectivityHandler> connectivityHandlerProvider) {
    return new ConnectivityHolderMembersInjector(connectivityHandlerProvider);
  }

  @Override
  public void injectMembers(ConnectivityHolder instance) {
    // A null target is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() once per injection, so whether holders share a handler depends on the provider.
    instance.connectivityHandler = connectivityHandlerProvider.get();
  }

}
