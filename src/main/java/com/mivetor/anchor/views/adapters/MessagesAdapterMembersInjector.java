package com.mivetor.anchor.views.adapters;

import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class MessagesAdapterMembersInjector implements MembersInjector<MessagesAdapter> {
  private final Provider<SettingsStore> sessionProvider;

  private final Provider<ContactManager> contactManagerProvider;

  private final Provider<GroupStore> typingManagerProvider;

  public MessagesAdapterMembersInjector(Provider<SettingsStore> sessionProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<GroupStore> typingManagerProvider) {  
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
    assert typingManagerProvider != null;
    this.typingManagerProvider = typingManagerProvider;
  }

  public static MembersInjector<MessagesAdapter> create(
      Provider<SettingsStore> sessionProvider,
      Provider<ContactManager> contactManagerProvider,
      Provider<GroupStore> typingManagerProvider) {
    return new MessagesAdapterMembersInjector(
        sessionProvider, contactManagerProvider, typingManagerProvider);
  }

  @Override
  public void injectMembers(MessagesAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.userSession = sessionProvider.get();
    instance.contactManager = contactManagerProvider.get();
    instance.typingManager = typingManagerProvider.get();
  }
}
