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
import unnamed.sm;
import unnamed.vg;

/**
 * Fills BaseActivity's twelve package-private fields from the twelve values given at construction.
 * This class must stay in the same package and the fields must stay non-private for these direct
 * assignments to compile.
 */
public final class BaseActivity_MembersInjector implements sm<BaseActivity> {
  private final vg<ConnectionManager> connectionManagerProvider;

  private final vg<SettingsStore> settingsStoreProvider;

  private final vg<SecurityStateManager> securityCheckerProvider;

  private final vg<ContactManager> contactManagerProvider;

  private final vg<GroupStore> groupStoreProvider;

  private final vg<CallLogger> callLoggerProvider;

  private final vg<MessagingController> messagingControllerProvider;

  private final vg<CallController> callControllerProvider;

  private final vg<MessagingFacade> messagingPresenceProvider;

  private final vg<PresenceCoordinator> presenceCoordinatorProvider;

  private final vg<NotificationRegistry> notificationRegistryProvider;

  private final vg<BackupManager> backupManagerProvider;

  public BaseActivity_MembersInjector(
      vg<ConnectionManager> connectionManagerProvider,
      vg<SettingsStore> settingsStoreProvider,
      vg<SecurityStateManager> securityCheckerProvider,
      vg<ContactManager> contactManagerProvider,
      vg<GroupStore> groupStoreProvider,
      vg<CallLogger> callLoggerProvider,
      vg<MessagingController> messagingControllerProvider,
      vg<CallController> callControllerProvider,
      vg<MessagingFacade> messagingPresenceProvider,
      vg<PresenceCoordinator> presenceCoordinatorProvider,
      vg<NotificationRegistry> notificationRegistryProvider,
      vg<BackupManager> backupManagerProvider) {
    // The assert checks run only when assertions are enabled. Otherwise a null is stored and fails
    // later, inside injectMembers.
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
   * Forwards the arguments unchanged, so their order must match the constructor's parameter order
   * exactly.
   */
  public static sm<BaseActivity> create(
      vg<ConnectionManager> connectionManagerProvider,
      vg<SettingsStore> settingsStoreProvider,
      vg<SecurityStateManager> securityCheckerProvider,
      vg<ContactManager> contactManagerProvider,
      vg<GroupStore> groupStoreProvider,
      vg<CallLogger> callLoggerProvider,
      vg<MessagingController> messagingControllerProvider,
      vg<CallController> callControllerProvider,
      vg<MessagingFacade> messagingPresenceProvider,
      vg<PresenceCoordinator> presenceCoordinatorProvider,
      vg<NotificationRegistry> notificationRegistryProvider,
      vg<BackupManager> backupManagerProvider) {
    // A new injector is built on every call. Nothing is cached or shared between calls.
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
   * Unlike the asserts above, this null check on the instance always runs.
   */
  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each value is fetched here, at injection time, not when the injector is built. Injecting two
    // activities makes twelve separate calls for each.
    instance.connectionManager = connectionManagerProvider.b();
    instance.settingsStore = settingsStoreProvider.b();
    instance.securityChecker = securityCheckerProvider.b();
    instance.contactManager = contactManagerProvider.b();
    instance.groupStore = groupStoreProvider.b();
    instance.callLogger = callLoggerProvider.b();
    instance.messagingController = messagingControllerProvider.b();
    instance.callController = callControllerProvider.b();
    instance.messagingPresenceManager = messagingPresenceProvider.b();
    instance.presenceCoordinator = presenceCoordinatorProvider.b();
    instance.notificationRegistry = notificationRegistryProvider.b();
    instance.backupManager = backupManagerProvider.b();
  }

  /**
   * These static setters each assign a single field. They do no null check on the instance, so a
   * null one fails with a NullPointerException on assignment.
   */
  public static void injectConnectionManager(
      BaseActivity instance, vg<ConnectionManager> connectionManagerProvider) {
    instance.connectionManager = connectionManagerProvider.b();
  }

  public static void injectSettingsStore(
      BaseActivity instance, vg<SettingsStore> settingsStoreProvider) {
    instance.settingsStore = settingsStoreProvider.b();
  }

  public static void injectSecurityChecker(
      BaseActivity instance, vg<SecurityStateManager> securityCheckerProvider) {
    instance.securityChecker = securityCheckerProvider.b();
  }

  public static void injectContactManager(
      BaseActivity instance, vg<ContactManager> contactManagerProvider) {
    instance.contactManager = contactManagerProvider.b();
  }

  public static void injectGroupStore(
      BaseActivity instance, vg<GroupStore> groupStoreProvider) {
    instance.groupStore = groupStoreProvider.b();
  }

  public static void injectCallLogger(
      BaseActivity instance, vg<CallLogger> callLoggerProvider) {
    instance.callLogger = callLoggerProvider.b();
  }

  public static void injectMessagingController(
      BaseActivity instance, vg<MessagingController> messagingControllerProvider) {
    instance.messagingController = messagingControllerProvider.b();
  }

  public static void injectCallController(
      BaseActivity instance, vg<CallController> callControllerProvider) {
    instance.callController = callControllerProvider.b();
  }

  public static void injectMessagingPresenceManager(
      BaseActivity instance, vg<MessagingFacade> messagingPresenceProvider) {
    instance.messagingPresenceManager = messagingPresenceProvider.b();
  }

  public static void injectPresenceCoordinator(
      BaseActivity instance, vg<PresenceCoordinator> presenceCoordinatorProvider) {
    instance.presenceCoordinator = presenceCoordinatorProvider.b();
  }

  public static void injectNotificationRegistry(
      BaseActivity instance, vg<NotificationRegistry> notificationRegistryProvider) {
    instance.notificationRegistry = notificationRegistryProvider.b();
  }

  public static void injectBackupManager(
      BaseActivity instance, vg<BackupManager> backupManagerProvider) {
    instance.backupManager = backupManagerProvider.b();
  }
}
