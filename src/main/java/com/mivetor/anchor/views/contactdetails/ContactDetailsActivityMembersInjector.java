/*
 * Fills a ContactDetailsActivity's injected fields from twelve providers. The constructor, or
 * create, stores every provider. injectMembers is then called for each activity instance. It first
 * hands the providers to the static methods of BaseActivity_MembersInjector, then sets the
 * activity's own subscriptionChecker, userSession and contactManager by calling get() on three of
 * those same providers. The provider field names do not match the types they supply, so pair them
 * by type and constructor position, not by name.
 */
package com.mivetor.anchor.views.contactdetails;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.views.sqrActivities.BaseActivity_MembersInjector;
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

public final class ContactDetailsActivityMembersInjector implements MembersInjector<ContactDetailsActivity> {
  private final Provider<ConnectionManager> connectionManagerProvider;

  /**
   * Supplies a SettingsStore. It goes to injectSettingsStore, and a separate get() also fills the
   * activity's userSession field.
   */
  private final Provider<SettingsStore> contactRepositoryProvider;

  private final Provider<SecurityStateManager> securityManagerProvider;

  /**
   * Supplies a ContactManager. It goes to the base injector, and a separate get() also fills the
   * activity's contactManager field.
   */
  private final Provider<ContactManager> sessionProvider;

  private final Provider<GroupStore> navigatorProvider;

  private final Provider<CallLogger> errorHandlerProvider;

  private final Provider<MessagingController> imageLoaderProvider;

  private final Provider<CallController> analyticsProvider;

  private final Provider<MessagingFacade> messagingPresenceProvider;

  private final Provider<PresenceCoordinator> resourceProvider;

  private final Provider<NotificationRegistry> dialogProvider;

  /**
   * Supplies a BackupManager. It goes to injectBackupManager, and a separate get() also fills
   * subscriptionChecker.
   */
  private final Provider<BackupManager> preferencesProvider;

  /**
   * Only stores the providers and calls get() on none of them, so no dependency is built until
   * injectMembers runs. The asserts are checked only when the JVM has assertions enabled;
   * otherwise a null provider is stored without complaint.
   */
  public ContactDetailsActivityMembersInjector(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<SettingsStore> contactRepositoryProvider,
      Provider<SecurityStateManager> securityManagerProvider,
      Provider<ContactManager> sessionProvider,
      Provider<GroupStore> navigatorProvider,
      Provider<CallLogger> errorHandlerProvider,
      Provider<MessagingController> imageLoaderProvider,
      Provider<CallController> analyticsProvider,
      Provider<MessagingFacade> messagingPresenceProvider,
      Provider<PresenceCoordinator> resourceProvider,
      Provider<NotificationRegistry> dialogProvider,
      Provider<BackupManager> preferencesProvider) {
    assert connectionManagerProvider != null;
    this.connectionManagerProvider = connectionManagerProvider;
    assert contactRepositoryProvider != null;
    this.contactRepositoryProvider = contactRepositoryProvider;
    assert securityManagerProvider != null;
    this.securityManagerProvider = securityManagerProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert navigatorProvider != null;
    this.navigatorProvider = navigatorProvider;
    assert errorHandlerProvider != null;
    this.errorHandlerProvider = errorHandlerProvider;
    assert imageLoaderProvider != null;
    this.imageLoaderProvider = imageLoaderProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
    assert messagingPresenceProvider != null;
    this.messagingPresenceProvider = messagingPresenceProvider;
    assert resourceProvider != null;
    this.resourceProvider = resourceProvider;
    assert dialogProvider != null;
    this.dialogProvider = dialogProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
  }

  /**
   * Passes the twelve providers unchanged, and in the same order, to the constructor.
   */
  public static MembersInjector<ContactDetailsActivity> create(
      Provider<ConnectionManager> connectionManagerProvider,
      Provider<SettingsStore> contactRepositoryProvider,
      Provider<SecurityStateManager> securityManagerProvider,
      Provider<ContactManager> sessionProvider,
      Provider<GroupStore> navigatorProvider,
      Provider<CallLogger> errorHandlerProvider,
      Provider<MessagingController> imageLoaderProvider,
      Provider<CallController> analyticsProvider,
      Provider<MessagingFacade> messagingPresenceProvider,
      Provider<PresenceCoordinator> resourceProvider,
      Provider<NotificationRegistry> dialogProvider,
      Provider<BackupManager> preferencesProvider) {
    return new ContactDetailsActivityMembersInjector(
        connectionManagerProvider,
        contactRepositoryProvider,
        securityManagerProvider,
        sessionProvider,
        navigatorProvider,
        errorHandlerProvider,
        imageLoaderProvider,
        analyticsProvider,
        messagingPresenceProvider,
        resourceProvider,
        dialogProvider,
        preferencesProvider);
  }

  @Override
  public void injectMembers(ContactDetailsActivity instance) {
    // A null activity fails here, before any provider is handed out or read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class fields come first. Each provider is passed whole rather than as an instance, so
    // the base injector decides when its get() runs.
    BaseActivity_MembersInjector.injectConnectionManager(instance, connectionManagerProvider);
    BaseActivity_MembersInjector.injectSettingsStore(instance, contactRepositoryProvider);
    BaseActivity_MembersInjector.injectSecurityChecker(instance, securityManagerProvider);
    BaseActivity_MembersInjector.injectContactManager(instance, sessionProvider);
    BaseActivity_MembersInjector.injectGroupStore(instance, navigatorProvider);
    BaseActivity_MembersInjector.injectCallLogger(instance, errorHandlerProvider);
    BaseActivity_MembersInjector.injectMessagingController(instance, imageLoaderProvider);
    BaseActivity_MembersInjector.injectCallController(instance, analyticsProvider);
    BaseActivity_MembersInjector.injectMessagingPresenceManager(
        instance, messagingPresenceProvider);
    BaseActivity_MembersInjector.injectPresenceCoordinator(instance, resourceProvider);
    BaseActivity_MembersInjector.injectNotificationRegistry(instance, dialogProvider);
    BaseActivity_MembersInjector.injectBackupManager(instance, preferencesProvider);
    // These three get() calls are separate from whatever the base injector obtained. Whether these
    // fields share instances with the matching base fields therefore depends on how each provider
    // is scoped.
    instance.subscriptionChecker = preferencesProvider.get();
    instance.userSession = contactRepositoryProvider.get();
    instance.contactManager = sessionProvider.get();
  }
}
