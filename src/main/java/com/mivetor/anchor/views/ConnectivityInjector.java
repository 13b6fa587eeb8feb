package com.mivetor.anchor.views;

import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.sip.SipStackStarter;

import unnamed.BackupManager;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills ConnectivityActivity's fields from the five providers passed in. Null arguments are caught
 * only when assertions are enabled.
 */
public final class ConnectivityInjector implements sm<ConnectivityActivity> {
  private final vg<BackupManager> mainProvider;

  private final vg<ConnectivityHandler> connectivityProvider;

  private final vg<SipStackStarter> sipProvider;

  private final vg<NetworkManager> networkProvider;

  private final vg<SettingsStore> sessionProvider;

  public ConnectivityInjector(
      vg<BackupManager> mainProvider,
      vg<ConnectivityHandler> connectivityProvider,
      vg<SipStackStarter> sipProvider,
      vg<NetworkManager> networkProvider,
      vg<SettingsStore> sessionProvider) {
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

  public static sm<ConnectivityActivity> create(
      vg<BackupManager> mainProvider,
      vg<ConnectivityHandler> connectivityProvider,
      vg<SipStackStarter> sipProvider,
      vg<NetworkManager> networkProvider,
      vg<SettingsStore> sessionProvider) {
    // Same as calling the constructor.
    return new ConnectivityInjector(
        mainProvider, connectivityProvider, sipProvider, networkProvider, sessionProvider);
  }

  @Override
  public void injectMembers(ConnectivityActivity instance) {
    // Rejects null before touching any provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Target field names differ from the provider names. mainProvider fills serviceChecker,
    // sipProvider fills sipRegistrar, and sessionProvider fills keyProvider.
    instance.serviceChecker = mainProvider.b();
    instance.connectivityHandler = connectivityProvider.b();
    instance.sipRegistrar = sipProvider.b();
    instance.networkTester = networkProvider.b();
    instance.keyProvider = sessionProvider.b();
  }
}
