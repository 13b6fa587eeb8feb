package com.mivetor.anchor.views.contactdetails;

import unnamed.ContactManager;
import unnamed.sm;
import unnamed.vg;

/**
 * Sets contactService on a SaveContactTask. The task calls the component's inject from its
 * constructor.
 */
public final class SaveContactTask_MembersInjector implements sm<SaveContactTask> {
  private final vg<ContactManager> contactServiceProvider;

  public SaveContactTask_MembersInjector(vg<ContactManager> contactServiceProvider) {
    assert contactServiceProvider != null;
    this.contactServiceProvider = contactServiceProvider;
  }

  public static sm<SaveContactTask> create(
      vg<ContactManager> contactServiceProvider) {
    return new SaveContactTask_MembersInjector(contactServiceProvider);
  }

  @Override
  public void injectMembers(SaveContactTask instance) {
    // A null task is rejected with a NullPointerException before the holder is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactService = contactServiceProvider.b();
  }
}
