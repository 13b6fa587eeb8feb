package com.mivetor.anchor.views;

import unnamed.BackupManager;
import unnamed.ContactManager;
import unnamed.MessagingController;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills GroupSetupActivity's fields from five providers. The null asserts only run with assertions
 * enabled.
 */
public final class GroupSetupInjector implements sm<GroupSetupActivity> {
  private final vg<ContactManager> contactProvider;

  private final vg<PresenceCoordinator> accountProvider;

  private final vg<SettingsStore> sessionProvider;

  private final vg<MessagingController> groupProvider;

  private final vg<BackupManager> mainProvider;

  public GroupSetupInjector(
      vg<ContactManager> contactProvider,
      vg<PresenceCoordinator> accountProvider,
      vg<SettingsStore> sessionProvider,
      vg<MessagingController> groupProvider,
      vg<BackupManager> mainProvider) {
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

  public static sm<GroupSetupActivity> create(
      vg<ContactManager> contactProvider,
      vg<PresenceCoordinator> accountProvider,
      vg<SettingsStore> sessionProvider,
      vg<MessagingController> groupProvider,
      vg<BackupManager> mainProvider) {
    return new GroupSetupInjector(
        contactProvider, accountProvider, sessionProvider, groupProvider, mainProvider);
  }

  @Override
  public void injectMembers(GroupSetupActivity instance) {
    // Rejects null before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactStore = contactProvider.b();
    // Names differ: accountProvider fills contactFilter, groupProvider fills chatService, and
    // mainProvider fills groupNotifier.
    instance.contactFilter = accountProvider.b();
    instance.accountPreferences = sessionProvider.b();
    instance.chatService = groupProvider.b();
    instance.groupNotifier = mainProvider.b();
  }
}
