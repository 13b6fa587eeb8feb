/*
 * Sets a SaveContactTask's contactService from a single provider. The constructor or create stores
 * the provider. injectMembers rejects a null task, then calls get() once per task, so each task's
 * service comes from one provider lookup.
 */
package com.mivetor.anchor.views.contactdetails;

import unnamed.ContactManager;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class SaveContactTask_MembersInjector implements MembersInjector<SaveContactTask> {
  private final Provider<ContactManager> contactServiceProvider;

  public SaveContactTask_MembersInjector(Provider<ContactManager> contactServiceProvider) {
    // Checked only when assertions are enabled; otherwise a null provider is stored and fails at
    // its first get().
    assert contactServiceProvider != null;
    this.contactServiceProvider = contactServiceProvider;
  }

  public static MembersInjector<SaveContactTask> create(
      Provider<ContactManager> contactServiceProvider) {
    return new SaveContactTask_MembersInjector(contactServiceProvider);
  }

  @Override
  public void injectMembers(SaveContactTask instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactService = contactServiceProvider.get();
  }
}
