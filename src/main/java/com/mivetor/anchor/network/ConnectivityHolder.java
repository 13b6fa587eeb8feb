/*
 * Holds one ConnectivityHandler, which ConnectivityHolderMembersInjector fills in.
 */
package com.mivetor.anchor.network;

public class ConnectivityHolder {

  ConnectivityHandler connectivityHandler;

}
