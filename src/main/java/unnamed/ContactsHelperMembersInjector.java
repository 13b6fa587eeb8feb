/*
 * Sets the context field of a ContactsHelper from a context provider. DaggerAppComponent builds it
 * through create and calls injectMembers when ContactsHelper's constructor calls inject(this) on
 * the component.
 */
package unnamed;

import android.content.Context;

import javax.inject.Provider;

/**
 * Gives ContactsHelper the application context it reads the address book through.
 */
public final class ContactsHelperMembersInjector implements MembersInjector<ContactsHelper> {
  private final Provider<Context> contextProvider;

  public ContactsHelperMembersInjector(Provider<Context> contextProvider) {
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<ContactsHelper> create(Provider<Context> contextProvider) {
    return new ContactsHelperMembersInjector(contextProvider);
  }

  @Override
  public void injectMembers(ContactsHelper instance) {
    // A null target fails here with its own message, before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
  }
}
