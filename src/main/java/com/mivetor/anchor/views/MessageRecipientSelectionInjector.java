package com.mivetor.anchor.views;

import unnamed.ContactManager;
import unnamed.PresenceCoordinator;
import unnamed.sm;
import unnamed.vg;

/**
 * Fills the two fields of MessageRecipientSelectionActivity. The null asserts only run with
 * assertions enabled.
 */
public final class MessageRecipientSelectionInjector
    implements sm<MessageRecipientSelectionActivity> {
  private final vg<ContactManager> contactProvider;

  private final vg<PresenceCoordinator> accountProvider;

  public MessageRecipientSelectionInjector(
      vg<ContactManager> contactProvider, vg<PresenceCoordinator> accountProvider) {
    assert contactProvider != null;
    this.contactProvider = contactProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  public static sm<MessageRecipientSelectionActivity> create(
      vg<ContactManager> contactProvider, vg<PresenceCoordinator> accountProvider) {
    return new MessageRecipientSelectionInjector(contactProvider, accountProvider);
  }

  @Override
  public void injectMembers(MessageRecipientSelectionActivity instance) {
    if (instance == null) {
      // Rejects null before either provider is touched.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactStore = contactProvider.b();
    instance.presenceCoordinator = accountProvider.b();
  }
}
