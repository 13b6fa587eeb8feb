/*
 * Member injector for ContactNameResolver. injectMembers sets its contactRepository and context
 * fields from their providers, calling get on each every time it runs, and throws a
 * NullPointerException for a null instance. The constructor asserts take effect only when Java
 * assertions are enabled, and create simply wraps the constructor.
 */
package unnamed;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ContactNameResolverFactory implements MembersInjector<ContactNameResolver> {
  private final Provider<ContactManager> contactRepositoryProvider;
  private final Provider<Context> contextProvider;

  public ContactNameResolverFactory(Provider<ContactManager> contactRepositoryProvider, Provider<Context> contextProvider) {  
    assert contactRepositoryProvider != null;
    this.contactRepositoryProvider = contactRepositoryProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public void injectMembers(ContactNameResolver instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.contactRepository = contactRepositoryProvider.get();
    instance.context = contextProvider.get();
  }

  public static MembersInjector<ContactNameResolver> create(Provider<ContactManager> contactRepositoryProvider, Provider<Context> contextProvider) {  
    return new ContactNameResolverFactory(contactRepositoryProvider, contextProvider);
  }
}
