/*
 * Fills XmppManager's context and serverConfig fields from two providers, asking each provider
 * again on every injectXmppManager call. XmppManager reads serverConfig inside its constructor
 * right after the inject call, so injection must complete before the connection configuration is
 * built.
 */
package com.mivetor.anchor.messagingPresence;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class XmppManager_MembersInjector implements MembersInjector {
  private final Provider<Context> contextProvider;
  private final Provider<SettingsStore> serverConfigProvider;

  @Override
  public void injectMembers(Object instance) {
    // Casts the untyped instance; any other type throws ClassCastException.
    injectXmppManager((XmppManager) instance);
  }

  public XmppManager_MembersInjector(Provider<Context> contextProvider, Provider<SettingsStore> serverConfigProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;  
    assert serverConfigProvider != null;
    this.serverConfigProvider = serverConfigProvider;  
  }

  public static MembersInjector<XmppManager> create(Provider<Context> contextProvider, Provider<SettingsStore> serverConfigProvider) {  
      return new XmppManager_MembersInjector(contextProvider, serverConfigProvider);
  }

  public void injectXmppManager(XmppManager instance) {
    // A null instance is refused with an explicit message before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
    instance.serverConfig = serverConfigProvider.get();
  }

}
