/*
 * Sets the twelve service fields of BaseActivity from one javax.inject.Provider each. An instance,
 * built by the constructor or by create, keeps the providers; injectMembers then calls get on
 * every provider and assigns each result to the matching field. The static inject methods do the
 * same for a single field, using a provider passed in. BaseActivity reads these fields from
 * onCreate on, starting with securityChecker, so they must be set before then.
 */
package com.mivetor.anchor.views.sqrActivities;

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

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  /**
   * Providers are stored rather than values, so each injectMembers call asks get again; whether
   * that returns a shared object is up to the provider.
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
   * The asserts run only when assertions are enabled; otherwise a null provider is stored and only
   * shows up later as a NullPointerException in injectMembers. Each parameter has a distinct type,
   * so arguments passed in the wrong order fail to compile.
   */
  public BaseActivity_MembersInjector(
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
   * Static factory with the constructor's exact parameter list; it returns the injector typed as a
   * MembersInjector of BaseActivity.
   */
  public static MembersInjector<BaseActivity> create(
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
    // Arguments pass straight through, with no check here beyond the constructor's asserts.
    return new BaseActivity_MembersInjector(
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

  /**
   * Fails fast with a named NullPointerException on a null target. Fields are assigned in
   * declaration order; if one provider's get throws, the fields before it are already set and the
   * ones after it keep their old values, leaving the activity partly injected.
   */
  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct field writes work because BaseActivity's fields are package-private and this class
    // shares its package.
    instance.connectionManager = connectionManagerProvider.get();
    instance.settingsStore = settingsStoreProvider.get();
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

  /**
   * Sets one field without building the whole injector. Unlike injectMembers there is no null
   * check, so a null instance fails with a NullPointerException only after the provider's get has
   * already run.
   */
  public static void injectConnectionManager(
      BaseActivity instance, Provider<ConnectionManager> connectionManagerProvider) {
    instance.connectionManager = connectionManagerProvider.get();
  }

  public static void injectSettingsStore(
      BaseActivity instance, Provider<SettingsStore> settingsStoreProvider) {
    instance.settingsStore = settingsStoreProvider.get();
  }

  public static void injectSecurityChecker(
      BaseActivity instance, Provider<SecurityStateManager> securityCheckerProvider) {
    // securityChecker is the one field updateSecurityFlag reads, so setting it alone is enough for
    // that method but not for onResume, which also uses connectionManager.
    instance.securityChecker = securityCheckerProvider.get();
  }

  public static void injectContactManager(
      BaseActivity instance, Provider<ContactManager> contactManagerProvider) {
    instance.contactManager = contactManagerProvider.get();
  }

  public static void injectGroupStore(
      BaseActivity instance, Provider<GroupStore> groupStoreProvider) {
    instance.groupStore = groupStoreProvider.get();
  }

  public static void injectCallLogger(
      BaseActivity instance, Provider<CallLogger> callLoggerProvider) {
    instance.callLogger = callLoggerProvider.get();
  }

  public static void injectMessagingController(
      BaseActivity instance, Provider<MessagingController> messagingControllerProvider) {
    instance.messagingController = messagingControllerProvider.get();
  }

  public static void injectCallController(
      BaseActivity instance, Provider<CallController> callControllerProvider) {
    instance.callController = callControllerProvider.get();
  }

  public static void injectMessagingPresenceManager(
      BaseActivity instance, Provider<MessagingFacade> messagingPresenceProvider) {
    instance.messagingPresenceManager = messagingPresenceProvider.get();
  }

  public static void injectPresenceCoordinator(
      BaseActivity instance, Provider<PresenceCoordinator> presenceCoordinatorProvider) {
    instance.presenceCoordinator = presenceCoordinatorProvider.get();
  }

  public static void injectNotificationRegistry(
      BaseActivity instance, Provider<NotificationRegistry> notificationRegistryProvider) {
    instance.notificationRegistry = notificationRegistryProvider.get();
  }

  public static void injectBackupManager(
      BaseActivity instance, Provider<BackupManager> backupManagerProvider) {
    // Last of the twelve single-field setters, one for each field that injectMembers covers.
    instance.backupManager = backupManagerProvider.get();
  }
}
