/*
 * Injects a MessageRecipientSelectionActivity's contactStore and presenceCoordinator fields from
 * two providers supplied through the constructor or create; each injectMembers call calls get() on
 * both.
 */
package com.mivetor.anchor.views;

import unnamed.ContactManager;
import unnamed.PresenceCoordinator;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class MessageRecipientSelectionInjector
    implements MembersInjector<MessageRecipientSelectionActivity> {
  private final Provider<ContactManager> contactProvider;

  private final Provider<PresenceCoordinator> accountProvider;

  public MessageRecipientSelectionInjector(
      Provider<ContactManager> contactProvider, Provider<PresenceCoordinator> accountProvider) {
    // These are asserts only; with assertions disabled a null provider is kept and fails on the
    // first injection.
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  public static MembersInjector<MessageRecipientSelectionActivity> create(
      Provider<ContactManager> contactProvider, Provider<PresenceCoordinator> accountProvider) {
    return new MessageRecipientSelectionInjector(contactProvider, accountProvider);
  }

  @Override
  public void injectMembers(MessageRecipientSelectionActivity instance) {
    // This throws before any field is touched, so a null target never reaches a provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactStore = contactProvider.get();
    instance.presenceCoordinator = accountProvider.get();
  }
}
