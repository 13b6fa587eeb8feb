/*
 * Injects a ContactSelectionActivity's three fields, contactStore, syncHelper and preferences,
 * from providers given at construction or through create; injectMembers reads each provider once
 * per call and assigns the result directly.
 */
package com.mivetor.anchor.views;

import unnamed.ContactManager;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ContactSelectionInjector
    implements MembersInjector<ContactSelectionActivity> {
  private final Provider<ContactManager> contactProvider;

  private final Provider<PresenceCoordinator> accountProvider;

  private final Provider<SettingsStore> sessionProvider;

  public ContactSelectionInjector(
      Provider<ContactManager> contactProvider,
      Provider<PresenceCoordinator> accountProvider,
      Provider<SettingsStore> sessionProvider) {
    // These are plain asserts, so a null provider is rejected only when assertions are enabled.
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static MembersInjector<ContactSelectionActivity> create(
      Provider<ContactManager> contactProvider,
      Provider<PresenceCoordinator> accountProvider,
      Provider<SettingsStore> sessionProvider) {
    return new ContactSelectionInjector(contactProvider, accountProvider, sessionProvider);
  }

  @Override
  public void injectMembers(ContactSelectionActivity instance) {
    // A null activity is rejected before any provider is touched, so no get() runs for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactStore = contactProvider.get();
    // The PresenceCoordinator provider, named accountProvider, supplies the syncHelper field.
    instance.syncHelper = accountProvider.get();
    instance.preferences = sessionProvider.get();
  }
}
