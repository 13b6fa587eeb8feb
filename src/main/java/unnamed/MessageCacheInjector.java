/*
 * Copies one value from each of three providers into a MessageCache. The constructor only keeps
 * the providers, and each injectMembers call reads them again, so a cache gets whatever they hand
 * out at that moment.
 */
package unnamed;

import javax.inject.Provider;

/**
 * Fills the three package-private fields of MessageCache, which asks for them in its
 * constructor.
 */
public final class MessageCacheInjector implements MembersInjector<MessageCache> {
  private final Provider<SettingsStore> settingsProvider;
  private final Provider<ContactManager> contactsProvider;
  private final Provider<NotificationRegistry> notificationsProvider;

  public MessageCacheInjector(Provider<SettingsStore> settingsProvider,
      Provider<ContactManager> contactsProvider,
      Provider<NotificationRegistry> notificationsProvider) {
    // Assertions run only when enabled; otherwise a null provider is stored and fails only once
    // injectMembers calls get on it.
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert contactsProvider != null;
    this.contactsProvider = contactsProvider;
    assert notificationsProvider != null;
    this.notificationsProvider = notificationsProvider;
  }

  public static MembersInjector<MessageCache> create(Provider<SettingsStore> settingsProvider,
      Provider<ContactManager> contactsProvider,
      Provider<NotificationRegistry> notificationsProvider) {
    return new MessageCacheInjector(settingsProvider, contactsProvider, notificationsProvider);
  }

  @Override
  public void injectMembers(MessageCache instance) {
    // A null instance is rejected before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every call asks each provider anew, so two caches share objects only if the providers return
    // the same ones.
    instance.settings = settingsProvider.get();
    instance.contacts = contactsProvider.get();
    instance.notifications = notificationsProvider.get();
  }
}
