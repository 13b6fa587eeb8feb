/*
 * Copies one value from each of twelve providers into a PinBaseActivity, and is built either
 * through its constructor or through the static create method, which passes the same arguments in
 * the same order. The providers are stored once and asked again on every injectMembers call, so
 * each activity gets whatever get() returns at its own injection. PinBaseActivity.onCreate reads
 * settingsStore and securityChecker straight after its component inject call, so these fields must
 * be filled by then.
 */
package com.mivetor.anchor.views.sqrActivities.pinActivities;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.BackupManager;
import unnamed.CallController;
import unnamed.CallLogger;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.MessagingController;
import unnamed.NotificationRegistry;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

/**
 * Fills PinBaseActivity's twelve package-private fields, the same providers in the same order as
 * BaseActivity_MembersInjector. This class must stay in the same package and the fields must stay
 * non-private for these direct assignments to compile.
 */
public final class PinBaseActivityInjector implements MembersInjector<PinBaseActivity> {
  /**
   * Each provider is kept for the life of this injector and asked only inside injectMembers, never
   * in the constructor or create. A provider may return a new object or a shared one on each get()
   * call; that depends on how it is bound.
   */
  private final Provider<ConnectionManager> connectionManagerProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<SecurityStateManager> securityCheckerProvider;

  private final Provider<ContactManager> contactManagerProvider;

  private final Provider<GroupStore> groupStoreProvider;

  private final Provider<CallLogger> callLoggerProvider;

  private final Provider<MessagingController> messagingControllerProvider;

  private final Provider<CallController> callControllerProvider;

  private final Provider<MessagingFacade> messagingPresenceProvider;

  private final Provider<PresenceCoordinator> presenceCoordinatorProvider;

  private final Provider<NotificationRegistry> notificationRegistryProvider;

  private final Provider<BackupManager> backupManagerProvider;

  /**
   * The twelve parameter types all differ, so passing two providers in swapped positions fails to
   * compile rather than filling the wrong field.
   */
  public PinBaseActivityInjector(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<SecurityStateManager> securityCheckerProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<GroupStore> groupStoreProvider,
      Provider<CallLogger> callLoggerProvider,
      Provider<MessagingController> messagingControllerProvider,
      Provider<CallController> callControllerProvider,
      Provider<MessagingFacade> messagingPresenceProvider,
      Provider<PresenceCoordinator> presenceCoordinatorProvider,
      Provider<NotificationRegistry> notificationRegistryProvider,
      Provider<BackupManager> backupManagerProvider) {
    // Assert statements run only when assertions are enabled for the process; otherwise a null
    // provider is stored as it is, and nothing goes wrong until injectMembers calls get() on it.
    assert connectionManagerProvider != null;
    this.connectionManagerProvider = connectionManagerProvider;
    assert settingsStoreProvider != null;
    this.settingsStoreProvider = settingsStoreProvider;
    assert securityCheckerProvider != null;
    this.securityCheckerProvider = securityCheckerProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
    assert groupStoreProvider != null;
    this.groupStoreProvider = groupStoreProvider;
    assert callLoggerProvider != null;
    this.callLoggerProvider = callLoggerProvider;
    assert messagingControllerProvider != null;
    this.messagingControllerProvider = messagingControllerProvider;
    assert callControllerProvider != null;
    this.callControllerProvider = callControllerProvider;
    assert messagingPresenceProvider != null;
    this.messagingPresenceProvider = messagingPresenceProvider;
    assert presenceCoordinatorProvider != null;
    this.presenceCoordinatorProvider = presenceCoordinatorProvider;
    assert notificationRegistryProvider != null;
    this.notificationRegistryProvider = notificationRegistryProvider;
    assert backupManagerProvider != null;
    this.backupManagerProvider = backupManagerProvider;
  }

  /**
   * Takes the same twelve providers in the constructor's order and returns the new injector as
   * MembersInjector<PinBaseActivity>, so callers depend only on the interface.
   */
  public static MembersInjector<PinBaseActivity> create(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<SecurityStateManager> securityCheckerProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<GroupStore> groupStoreProvider,
      Provider<CallLogger> callLoggerProvider,
      Provider<MessagingController> messagingControllerProvider,
      Provider<CallController> callControllerProvider,
      Provider<MessagingFacade> messagingPresenceProvider,
      Provider<PresenceCoordinator> presenceCoordinatorProvider,
      Provider<NotificationRegistry> notificationRegistryProvider,
      Provider<BackupManager> backupManagerProvider) {
    return new PinBaseActivityInjector(
        connectionManagerProvider,
        settingsStoreProvider,
        securityCheckerProvider,
        contactManagerProvider,
        groupStoreProvider,
        callLoggerProvider,
        messagingControllerProvider,
        callControllerProvider,
        messagingPresenceProvider,
        presenceCoordinatorProvider,
        notificationRegistryProvider,
        backupManagerProvider);
  }

  @Override
  public void injectMembers(PinBaseActivity instance) {
    // A null instance is refused before any provider is asked, so no get() call is made for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are filled from connectionManager down to backupManager. If a provider's get()
    // throws, the fields after it keep their earlier values, which are null on a fresh activity.
    instance.connectionManager = connectionManagerProvider.get();
    instance.settingsStore = settingsStoreProvider.get();
    // PinBaseActivity.onCreate uses settingsStore and securityChecker to open the security store
    // for the saved username when it is not open yet, and PinActivity checks the PIN through
    // securityChecker.
    instance.securityChecker = securityCheckerProvider.get();
    instance.contactManager = contactManagerProvider.get();
    instance.groupStore = groupStoreProvider.get();
    instance.callLogger = callLoggerProvider.get();
    instance.messagingController = messagingControllerProvider.get();
    instance.callController = callControllerProvider.get();
    instance.messagingPresenceManager = messagingPresenceProvider.get();
    instance.presenceCoordinator = presenceCoordinatorProvider.get();
    instance.notificationRegistry = notificationRegistryProvider.get();
    instance.backupManager = backupManagerProvider.get();
  }
}
