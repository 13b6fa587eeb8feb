/*
 * Fills a call history entry's contact store from a provider. injectMembers casts its argument to
 * CallHistoryEntry and passes it to injectFields.
 */
package unnamed;

import javax.inject.Provider;

public final class CallHistoryEntryMembersInjector
    implements MembersInjector {
      private final Provider<ContactManager> contactStoreProvider;

      @SuppressWarnings("unchecked")
      @Override
      public void injectMembers(Object instance) {
        // Any argument that is not a CallHistoryEntry fails here with ClassCastException.
        injectFields((CallHistoryEntry) instance );
      }

  public CallHistoryEntryMembersInjector(
      Provider<ContactManager> contactStoreProvider) {
    // This check only runs when assertions are enabled.
    assert contactStoreProvider != null;
    this.contactStoreProvider = contactStoreProvider;
  }

  public static MembersInjector<CallHistoryEntry> create(
      Provider<ContactManager> contactStoreProvider) {
    return new CallHistoryEntryMembersInjector(contactStoreProvider);
  }

  public void injectFields(CallHistoryEntry instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get on each injection, so whether entries share one store depends on the provider.
    instance.contactStore = contactStoreProvider.get();
  }
}
