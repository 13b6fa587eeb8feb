/*
 * Keeps one provider per dependency and, in injectMembers, asks each provider for a value on every
 * call and stores it in the matching field of the given controller; create only wraps the
 * constructor.
 */
package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.messagingPresence.MessagingFacade;

/**
 * Fills the four package-private fields of MessagingController, which asks for them at the start
 * of its constructor.
 */
public final class MessagingControllerInjector implements MembersInjector<MessagingController> {
  private final Provider<MessagingFacade> messagingFacadeProvider;
  private final Provider<ContactManager> contactManagerProvider;
  private final Provider<GroupStore> groupStoreProvider;
  private final Provider<SettingsStore> settingsStoreProvider;

  public MessagingControllerInjector(Provider<MessagingFacade> messagingFacadeProvider,
      Provider<ContactManager> contactManagerProvider, Provider<GroupStore> groupStoreProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    // These asserts run only with assertions enabled; otherwise a null provider is stored and
    // fails later, when injectMembers calls get() on it.
    assert messagingFacadeProvider != null;
    this.messagingFacadeProvider = messagingFacadeProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
    assert groupStoreProvider != null;
    this.groupStoreProvider = groupStoreProvider;
    assert settingsStoreProvider != null;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  public static MembersInjector<MessagingController> create(
      Provider<MessagingFacade> messagingFacadeProvider,
      Provider<ContactManager> contactManagerProvider, Provider<GroupStore> groupStoreProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    return new MessagingControllerInjector(messagingFacadeProvider, contactManagerProvider,
        groupStoreProvider, settingsStoreProvider);
  }

  @Override
  public void injectMembers(MessagingController instance) {
    // A null target is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in this order; if a provider throws, the fields after it keep their earlier
    // values.
    instance.messagingFacade = messagingFacadeProvider.get();
    instance.contactManager = contactManagerProvider.get();
    instance.groupStore = groupStoreProvider.get();
    instance.settingsStore = settingsStoreProvider.get();
  }
}
