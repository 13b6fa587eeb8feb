package com.mivetor.anchor.views.adapters;

import unnamed.ContactManager;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

public final class ChatListAdapterMembersInjector implements sm<ChatListAdapter> {
  private final vg<SettingsStore> sessionProvider;

  private final vg<ContactManager> contactManagerProvider;

  public ChatListAdapterMembersInjector(
      vg<SettingsStore> sessionProvider, vg<ContactManager> contactManagerProvider) {
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
  }

  public static sm<ChatListAdapter> create(
      vg<SettingsStore> sessionProvider, vg<ContactManager> contactManagerProvider) {
    return new ChatListAdapterMembersInjector(sessionProvider, contactManagerProvider);
  }

  @Override
  public void injectMembers(ChatListAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.currentUser = sessionProvider.b();
    instance.contactRepository = contactManagerProvider.b();
  }
}
