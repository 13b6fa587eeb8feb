/*
 * Injects the five fields of a GroupSetupActivity from one provider each: contacts, a contact
 * filter, account settings, a chat service and a group notifier. Providers come in through the
 * constructor or create and are kept as they are. injectMembers runs on an existing activity and
 * assigns the fields in a fixed order, with one get() per provider.
 */
package com.mivetor.anchor.views;

import unnamed.BackupManager;
import unnamed.ContactManager;
import unnamed.MessagingController;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class GroupSetupInjector implements MembersInjector<GroupSetupActivity> {
  private final Provider<ContactManager> contactProvider;

  private final Provider<PresenceCoordinator> accountProvider;

  private final Provider<SettingsStore> sessionProvider;

  private final Provider<MessagingController> groupProvider;

  private final Provider<BackupManager> mainProvider;

  public GroupSetupInjector(
      Provider<ContactManager> contactProvider,
      Provider<PresenceCoordinator> accountProvider,
      Provider<SettingsStore> sessionProvider,
      Provider<MessagingController> groupProvider,
      Provider<BackupManager> mainProvider) {
    // The null checks are asserts and do nothing unless assertions are enabled.
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert groupProvider != null;
    this.groupProvider = groupProvider;
    assert mainProvider != null;
    this.mainProvider = mainProvider;
  }

  public static MembersInjector<GroupSetupActivity> create(
      Provider<ContactManager> contactProvider,
      Provider<PresenceCoordinator> accountProvider,
      Provider<SettingsStore> sessionProvider,
      Provider<MessagingController> groupProvider,
      Provider<BackupManager> mainProvider) {
    return new GroupSetupInjector(
        contactProvider, accountProvider, sessionProvider, groupProvider, mainProvider);
  }

  @Override
  public void injectMembers(GroupSetupActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // If one provider's get() throws, fields assigned before it keep their values and the
    // remaining fields stay unset.
    instance.contactStore = contactProvider.get();
    // Provider names do not match field names here: PresenceCoordinator fills contactFilter,
    // SettingsStore fills accountPreferences, MessagingController fills chatService and
    // BackupManager fills groupNotifier.
    instance.contactFilter = accountProvider.get();
    instance.accountPreferences = sessionProvider.get();
    instance.chatService = groupProvider.get();
    instance.groupNotifier = mainProvider.get();
  }
}
