/*
 * Fills ContactManager's package-private config field from a SettingsStore provider.
 */
package unnamed;

import javax.inject.Provider;

public final class ContactManagerMembersInjector implements MembersInjector<ContactManager> {
  private final Provider<SettingsStore> contactsProvider;

  public ContactManagerMembersInjector(Provider<SettingsStore> contactsProvider) {  
    assert contactsProvider != null;
    this.contactsProvider = contactsProvider;
  }

  public static MembersInjector<ContactManager> create(Provider<SettingsStore> contactsProvider) {  
    return new ContactManagerMembersInjector(contactsProvider);
  }

  @Override
  public void injectMembers(ContactManager instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() once for each injected instance. Whether instances share one SettingsStore
    // depends on the provider.
    instance.config = contactsProvider.get();
  }
}
