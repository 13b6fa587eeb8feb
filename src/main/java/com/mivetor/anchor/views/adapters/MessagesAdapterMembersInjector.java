package com.mivetor.anchor.views.adapters;

import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.sm;
import unnamed.vg;

public final class MessagesAdapterMembersInjector implements sm<MessagesAdapter> {
  private final vg<SettingsStore> sessionProvider;

  private final vg<ContactManager> contactManagerProvider;

  private final vg<GroupStore> typingManagerProvider;

  public MessagesAdapterMembersInjector(vg<SettingsStore> sessionProvider,
      vg<ContactManager> contactManagerProvider,
      vg<GroupStore> typingManagerProvider) {  
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
    assert contactManagerProvider != null;
    this.contactManagerProvider = contactManagerProvider;
    assert typingManagerProvider != null;
    this.typingManagerProvider = typingManagerProvider;
  }

  public static sm<MessagesAdapter> create(
      vg<SettingsStore> sessionProvider,
      vg<ContactManager> contactManagerProvider,
      vg<GroupStore> typingManagerProvider) {
    return new MessagesAdapterMembersInjector(
        sessionProvider, contactManagerProvider, typingManagerProvider);
  }

  @Override
  public void injectMembers(MessagesAdapter instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.userSession = sessionProvider.b();
    instance.contactManager = contactManagerProvider.b();
    instance.typingManager = typingManagerProvider.b();
  }
}
