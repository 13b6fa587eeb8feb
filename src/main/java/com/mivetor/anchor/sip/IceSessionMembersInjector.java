package com.mivetor.anchor.sip;

import android.content.Context;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Writes IceSession's package-private fields directly, so it must stay in the same package.
 */
public final class IceSessionMembersInjector implements sm<IceSession> {
  private final vg<StunTests> networkProvider;
  private final vg<SecurityStateManager> credentialsProvider;
  private final vg<SettingsStore> serverConfigProvider;
  private final vg<Context> contextProvider;

  public IceSessionMembersInjector(vg<StunTests> networkProvider, vg<SecurityStateManager> credentialsProvider, vg<SettingsStore> serverConfigProvider, vg<Context> contextProvider) {  
    // These checks run only with Java assertions enabled. Otherwise a null provider fails later,
    // inside injectMembers.
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert credentialsProvider != null;
    this.credentialsProvider = credentialsProvider;
    assert serverConfigProvider != null;
    this.serverConfigProvider = serverConfigProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static sm<IceSession> create(vg<StunTests> networkProvider, vg<SecurityStateManager> credentialsProvider, vg<SettingsStore> serverConfigProvider, vg<Context> contextProvider){
      return new IceSessionMembersInjector(networkProvider, credentialsProvider, serverConfigProvider, contextProvider);
  }

  @Override
  public void injectMembers(IceSession instance) {
    // Fails fast with a clear message instead of on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.networkConfig = networkProvider.b();
    instance.credentials = credentialsProvider.b();
    instance.serverConfig = serverConfigProvider.b();
    instance.context = contextProvider.b();
  }
}
