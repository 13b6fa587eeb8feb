package com.mivetor.anchor.views.adapters;

import unnamed.ContactManager;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class ChatListAdapterMembersInjector implements MembersInjector<ChatListAdapter> {
  private final Provider<SettingsStore> sessionProvider;

  private final Provider<ContactManager> contactManagerProvider;

  public ChatListAdapterMembersInjector(
      Provider<SettingsStore> sessionProvider, Provider<ContactManager> contactManagerProvider) {
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
  }

  public static MembersInjector<ChatListAdapter> create(
      Provider<SettingsStore> sessionProvider, Provider<ContactManager> contactManagerProvider) {
    return new ChatListAdapterMembersInjector(sessionProvider, contactManagerProvider);
  }

  @Override
  public void injectMembers(ChatListAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.currentUser = sessionProvider.get();
    instance.contactRepository = contactManagerProvider.get();
  }
}
