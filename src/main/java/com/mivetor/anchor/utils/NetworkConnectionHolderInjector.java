/*
 * Member injector for NetworkConnectionHolder. Each injection calls get() once on each of three
 * Providers and stores the results in the holder's package-private fields.
 */
package com.mivetor.anchor.utils;

import com.mivetor.anchor.security.KeyManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class NetworkConnectionHolderInjector implements MembersInjector {
    private final Provider<com.mivetor.anchor.network.NetworkManager> networkProvider;
    private final Provider<com.mivetor.anchor.connection.ConnectionManager> connectionProvider;
    private final Provider<KeyManager> keyManagerProvider;

    @Override
    public void injectMembers(Object instance) {
        // This is an unchecked cast, so any other type throws ClassCastException.
        injectNetworkFields((NetworkConnectionHolder) instance);
    }

    public NetworkConnectionHolderInjector(Provider<com.mivetor.anchor.network.NetworkManager> networkProvider,
                                       Provider<com.mivetor.anchor.connection.ConnectionManager> connectionProvider,
                                       Provider<KeyManager> keyManagerProvider) {
        // These null checks only run when assertions are enabled in the JVM.
        assert networkProvider != null;
        this.networkProvider = networkProvider;
        assert connectionProvider != null;
        this.connectionProvider = connectionProvider;
        assert keyManagerProvider != null;
        this.keyManagerProvider = keyManagerProvider;
    }

    public static MembersInjector<NetworkConnectionHolder> create(Provider<com.mivetor.anchor.network.NetworkManager> networkProvider,
                                                              Provider<com.mivetor.anchor.connection.ConnectionManager> connectionProvider,
                                                              Provider<KeyManager> keyManagerProvider) {
        // The static factory exists only to call the constructor, returning the injector typed as
        // a MembersInjector for NetworkConnectionHolder.
        return new NetworkConnectionHolderInjector(networkProvider, connectionProvider, keyManagerProvider);
    }

    public void injectNetworkFields(NetworkConnectionHolder instance) {
        // A null instance throws before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.network = networkProvider.get();
            instance.connection = connectionProvider.get();
            instance.keyManager = keyManagerProvider.get();
        }
    }
}
