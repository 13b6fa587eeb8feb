/*
 * Holds the network, connection and key managers. The application component fills these
 * package-private fields during construction.
 */
package com.mivetor.anchor.utils;

import com.mivetor.anchor.security.KeyManager;

import unnamed.ComponentHolder;

public class NetworkConnectionHolder {

    com.mivetor.anchor.network.NetworkManager network;
    com.mivetor.anchor.connection.ConnectionManager connection;
    KeyManager keyManager;

    public NetworkConnectionHolder() {
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }
}
