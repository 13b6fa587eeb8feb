/*
 * Fills the four package-private dependency fields of an IceSession from providers. create wraps
 * the constructor, and each injectMembers call asks every provider for a fresh value and assigns
 * it directly.
 */
package com.mivetor.anchor.sip;

import android.content.Context;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class IceSessionMembersInjector implements MembersInjector<IceSession> {
  private final Provider<StunTests> networkProvider;
  private final Provider<SecurityStateManager> credentialsProvider;
  private final Provider<SettingsStore> serverConfigProvider;
  private final Provider<Context> contextProvider;

  /**
   * The asserts run only when assertions are enabled; otherwise a null provider is accepted here
   * and fails later, when injectMembers calls get on it.
   */
  public IceSessionMembersInjector(Provider<StunTests> networkProvider, Provider<SecurityStateManager> credentialsProvider, Provider<SettingsStore> serverConfigProvider, Provider<Context> contextProvider) {  
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert credentialsProvider != null;
    this.credentialsProvider = credentialsProvider;
    assert serverConfigProvider != null;
    this.serverConfigProvider = serverConfigProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<IceSession> create(Provider<StunTests> networkProvider, Provider<SecurityStateManager> credentialsProvider, Provider<SettingsStore> serverConfigProvider, Provider<Context> contextProvider){
      return new IceSessionMembersInjector(networkProvider, credentialsProvider, serverConfigProvider, contextProvider);
  }

  @Override
  public void injectMembers(IceSession instance) {
    // Fails with a descriptive NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.networkConfig = networkProvider.get();
    instance.credentials = credentialsProvider.get();
    instance.serverConfig = serverConfigProvider.get();
    instance.context = contextProvider.get();
  }
}
