/*
 * Holds six providers for CallHistoryFragment. When injectMembers runs, it takes one value from
 * each and writes it into the fragment field named after that provider's parameter. create and the
 * constructor take the providers in one fixed order, and nothing else is done with them.
 */
package com.mivetor.anchor.views.fragments;

import javax.inject.Provider;

import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.ContactManager;
import unnamed.MembersInjector;
import unnamed.MissedCallRegistry;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

/**
 * Fills CallHistoryFragment's @Inject fields. The fragment calls inject from onCreateView, so the
 * fields are null before its first view is created.
 */
public final class CallHistoryFragmentMembersInjector implements MembersInjector<CallHistoryFragment> {
  /**
   * Field names follow the fragment fields they fill, not the provider types: tutorialHelper
   * receives a MissedCallRegistry, callStarter a BackupManager, phoneAccountProvider a
   * SettingsStore.
   */
  private final Provider<CallLogger> callLogServiceProvider;
  private final Provider<MissedCallRegistry> tutorialHelperProvider;
  private final Provider<ContactManager> permissionCheckerProvider;
  private final Provider<PresenceCoordinator> listenerRegistryProvider;
  private final Provider<BackupManager> callStarterProvider;
  private final Provider<SettingsStore> phoneAccountProviderProvider;

  public CallHistoryFragmentMembersInjector(Provider<CallLogger> callLogServiceProvider,
                                            Provider<MissedCallRegistry> tutorialHelperProvider,
                                            Provider<ContactManager> permissionCheckerProvider,
                                            Provider<PresenceCoordinator> listenerRegistryProvider,
                                            Provider<BackupManager> callStarterProvider,
                                            Provider<SettingsStore> phoneAccountProviderProvider) {
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails with a NullPointerException on its first injection.
    assert callLogServiceProvider != null;
    this.callLogServiceProvider = callLogServiceProvider;
    assert tutorialHelperProvider != null;
    this.tutorialHelperProvider = tutorialHelperProvider;
    assert permissionCheckerProvider != null;
    this.permissionCheckerProvider = permissionCheckerProvider;
    assert listenerRegistryProvider != null;
    this.listenerRegistryProvider = listenerRegistryProvider;
    assert callStarterProvider != null;
    this.callStarterProvider = callStarterProvider;
    assert phoneAccountProviderProvider != null;
    this.phoneAccountProviderProvider = phoneAccountProviderProvider;
  }

  /**
   * create only forwards to the constructor. Each of the six provider types differs, so passing
   * two arguments swapped fails to compile rather than filling the wrong field.
   */
  public static MembersInjector<CallHistoryFragment> create(Provider<CallLogger> callLogServiceProvider,
                                                            Provider<MissedCallRegistry> tutorialHelperProvider,
                                                            Provider<ContactManager> permissionCheckerProvider,
                                                            Provider<PresenceCoordinator> listenerRegistryProvider,
                                                            Provider<BackupManager> callStarterProvider,
                                                            Provider<SettingsStore> phoneAccountProviderProvider) {
    return new CallHistoryFragmentMembersInjector(callLogServiceProvider, tutorialHelperProvider, permissionCheckerProvider,
            listenerRegistryProvider, callStarterProvider, phoneAccountProviderProvider);
  }

  @Override
  public void injectMembers(CallHistoryFragment instance) {
    // A null fragment is rejected before any provider is asked, so no get runs for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called anew on every injection and this class keeps no values. Injecting the same
    // fragment twice therefore replaces all six fields with whatever the providers then return.
    instance.callLogService = callLogServiceProvider.get();
    instance.tutorialHelper = tutorialHelperProvider.get();
    instance.permissionChecker = permissionCheckerProvider.get();
    instance.listenerRegistry = listenerRegistryProvider.get();
    instance.callStarter = callStarterProvider.get();
    instance.phoneAccountProvider = phoneAccountProviderProvider.get();
  }
}
