/*
 * Keeps six providers. On injectMembers it reads one value from each and writes it into the
 * MessagesFragment field named after the provider, in the order the constructor takes them. create
 * is only a shorthand for the constructor.
 */
package com.mivetor.anchor.views.fragments;

import javax.inject.Provider;

import unnamed.BackupManager;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.MembersInjector;
import unnamed.MessagingController;
import unnamed.PresenceCoordinator;
import unnamed.SettingsStore;

/**
 * Fills the six @Inject fields of MessagesFragment, which are package-private, so this injector
 * stays in the fragment's package.
 */
public final class MessagesFragmentMembersInjector implements MembersInjector<MessagesFragment> {
  /**
   * Field names follow the fragment's fields, not the types they hold: chatRepository receives a
   * SettingsStore, messageRegistry a PresenceCoordinator, asyncHelper a BackupManager.
   */
  private final Provider<MessagingController> messageStoreProvider;
  private final Provider<ContactManager> contactStoreProvider;
  private final Provider<PresenceCoordinator> messageRegistryProvider;
  private final Provider<GroupStore> groupStoreProvider;
  private final Provider<SettingsStore> chatRepositoryProvider;
  private final Provider<BackupManager> asyncHelperProvider;

  public MessagesFragmentMembersInjector(
      Provider<MessagingController> messageStoreProvider,
      Provider<ContactManager> contactStoreProvider,
      Provider<PresenceCoordinator> messageRegistryProvider,
      Provider<GroupStore> groupStoreProvider,
      Provider<SettingsStore> chatRepositoryProvider,
      Provider<BackupManager> asyncHelperProvider) {
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails with a NullPointerException at injection time.
    assert messageStoreProvider != null;
    this.messageStoreProvider = messageStoreProvider;
    assert contactStoreProvider != null;
    this.contactStoreProvider = contactStoreProvider;
    assert messageRegistryProvider != null;
    this.messageRegistryProvider = messageRegistryProvider;
    assert groupStoreProvider != null;
    this.groupStoreProvider = groupStoreProvider;
    assert chatRepositoryProvider != null;
    this.chatRepositoryProvider = chatRepositoryProvider;
    assert asyncHelperProvider != null;
    this.asyncHelperProvider = asyncHelperProvider;
  }

  /**
   * All six parameter types are distinct, so a reordered call is a compile error rather than a
   * wrong assignment.
   */
  public static MembersInjector<MessagesFragment> create(
      Provider<MessagingController> messageStoreProvider,
      Provider<ContactManager> contactStoreProvider,
      Provider<PresenceCoordinator> messageRegistryProvider,
      Provider<GroupStore> groupStoreProvider,
      Provider<SettingsStore> chatRepositoryProvider,
      Provider<BackupManager> asyncHelperProvider) {
    return new MessagesFragmentMembersInjector(messageStoreProvider, contactStoreProvider,
        messageRegistryProvider, groupStoreProvider, chatRepositoryProvider, asyncHelperProvider);
  }

  @Override
  public void injectMembers(MessagesFragment instance) {
    // A null instance fails here, before any provider's get is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get runs again on each call, and nothing is kept between injections.
    instance.messageStore = messageStoreProvider.get();
    instance.contactStore = contactStoreProvider.get();
    instance.messageRegistry = messageRegistryProvider.get();
    instance.groupStore = groupStoreProvider.get();
    instance.chatRepository = chatRepositoryProvider.get();
    instance.asyncHelper = asyncHelperProvider.get();
  }
}
