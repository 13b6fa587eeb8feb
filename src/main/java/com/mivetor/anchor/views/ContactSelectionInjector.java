package com.mivetor.anchor.views;

import unnamed.ContactManager;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills ContactSelectionActivity's fields from three providers. The null asserts only run with
 * assertions enabled.
 */
public final class ContactSelectionInjector
    implements sm<ContactSelectionActivity> {
  private final vg<ContactManager> contactProvider;

  private final vg<PresenceCoordinator> accountProvider;

  private final vg<SettingsStore> sessionProvider;

  public ContactSelectionInjector(
      vg<ContactManager> contactProvider,
      vg<PresenceCoordinator> accountProvider,
      vg<SettingsStore> sessionProvider) {
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static sm<ContactSelectionActivity> create(
      vg<ContactManager> contactProvider,
      vg<PresenceCoordinator> accountProvider,
      vg<SettingsStore> sessionProvider) {
    return new ContactSelectionInjector(contactProvider, accountProvider, sessionProvider);
  }

  @Override
  public void injectMembers(ContactSelectionActivity instance) {
    // Rejects null before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactStore = contactProvider.b();
    // accountProvider fills syncHelper, and sessionProvider fills preferences.
    instance.syncHelper = accountProvider.b();
    instance.preferences = sessionProvider.b();
  }
}
