/*
 * Supplies CallLogger's settings field from a provider when the logger's constructor asks the
 * component to inject it. A null target throws before anything is set.
 */
package unnamed;

import javax.inject.Provider;

public final class CallLoggerInjector implements MembersInjector<CallLogger> {
  private final Provider<ContactManager> settingsProvider;

  public CallLoggerInjector(Provider<ContactManager> settingsProvider) {  
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void injectMembers(CallLogger instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on each injection.
    instance.settings = settingsProvider.get();
  }

  public static MembersInjector<CallLogger> create(Provider<ContactManager> settingsProvider) {    return new CallLoggerInjector(settingsProvider);
  }
}
