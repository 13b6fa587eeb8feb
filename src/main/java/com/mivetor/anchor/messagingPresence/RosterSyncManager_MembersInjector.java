/*
 * Sets RosterSyncManager's three package-private fields, syncCallback, entryFilter and
 * domainConfig, from providers stored at construction. Each injectRosterSyncManager call asks
 * every provider again, so whether instances are shared depends on the providers themselves.
 */
package com.mivetor.anchor.messagingPresence;

import unnamed.BackupManager;
import unnamed.MembersInjector;
import unnamed.PresenceCoordinator;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class RosterSyncManager_MembersInjector implements MembersInjector {
  private final Provider<PresenceCoordinator> syncCallbackProvider;
  private final Provider<BackupManager> filterProvider;
  private final Provider<SettingsStore> domainConfigProvider;

  /**
   * Casts the untyped instance; any other type throws ClassCastException.
   */
  @Override
  public void injectMembers(Object instance) {
    injectRosterSyncManager((RosterSyncManager) instance);
  }

  public RosterSyncManager_MembersInjector(
      Provider<PresenceCoordinator> syncCallbackProvider, 
      Provider<BackupManager> filterProvider, 
      Provider<SettingsStore> domainConfigProvider) {  
    // Null providers are rejected here only when assertions are enabled; otherwise the failure
    // surfaces on the first injection.
    assert syncCallbackProvider != null;
    this.syncCallbackProvider = syncCallbackProvider;  
    assert filterProvider != null;
    this.filterProvider = filterProvider;  
    assert domainConfigProvider != null;
    this.domainConfigProvider = domainConfigProvider;  
  }

  public static MembersInjector<RosterSyncManager> create(
      Provider<PresenceCoordinator> syncCallbackProvider, 
      Provider<BackupManager> filterProvider, 
      Provider<SettingsStore> domainConfigProvider) {  
      return new RosterSyncManager_MembersInjector(syncCallbackProvider, filterProvider, domainConfigProvider);
  }

  public void injectRosterSyncManager(RosterSyncManager instance) {
    // A null instance fails with an explicit message instead of on the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.syncCallback = syncCallbackProvider.get();
    instance.entryFilter = filterProvider.get();
    instance.domainConfig = domainConfigProvider.get();
  }

}
