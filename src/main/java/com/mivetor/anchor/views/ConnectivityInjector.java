/*
 * Fills the five dependency fields of a ConnectivityActivity from javax.inject providers. The
 * providers arrive through the constructor or the static create factory and are kept unchanged.
 * Each injectMembers call asks every provider for a value and writes it straight into the
 * activity, so the activity must already exist and its fields stay null until injection runs.
 */
package com.mivetor.anchor.views;

import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.sip.SipStackStarter;

import unnamed.BackupManager;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ConnectivityInjector implements MembersInjector<ConnectivityActivity> {
  private final Provider<BackupManager> mainProvider;

  private final Provider<ConnectivityHandler> connectivityProvider;

  private final Provider<SipStackStarter> sipProvider;

  private final Provider<NetworkManager> networkProvider;

  private final Provider<SettingsStore> sessionProvider;

  public ConnectivityInjector(
      Provider<BackupManager> mainProvider,
      Provider<ConnectivityHandler> connectivityProvider,
      Provider<SipStackStarter> sipProvider,
      Provider<NetworkManager> networkProvider,
      Provider<SettingsStore> sessionProvider) {
    // These null checks are Java asserts, so they run only when assertions are enabled; otherwise
    // a null provider is stored and fails later at get().
    assert mainProvider != null;
    this.mainProvider = mainProvider;
    assert connectivityProvider != null;
    this.connectivityProvider = connectivityProvider;
    assert sipProvider != null;
    this.sipProvider = sipProvider;
    assert networkProvider != null;
    this.networkProvider = networkProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static MembersInjector<ConnectivityActivity> create(
      Provider<BackupManager> mainProvider,
      Provider<ConnectivityHandler> connectivityProvider,
      Provider<SipStackStarter> sipProvider,
      Provider<NetworkManager> networkProvider,
      Provider<SettingsStore> sessionProvider) {
    return new ConnectivityInjector(
        mainProvider, connectivityProvider, sipProvider, networkProvider, sessionProvider);
  }

  @Override
  public void injectMembers(ConnectivityActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every call asks each provider again, and the provider's binding decides whether the object
    // is new or shared. Field names do not follow provider names, so match them by type: the
    // BackupManager goes into serviceChecker and the SettingsStore into keyProvider.
    instance.serviceChecker = mainProvider.get();
    instance.connectivityHandler = connectivityProvider.get();
    instance.sipRegistrar = sipProvider.get();
    instance.networkTester = networkProvider.get();
    instance.keyProvider = sessionProvider.get();
  }
}
