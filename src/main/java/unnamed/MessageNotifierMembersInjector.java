/*
 * Sets the injected Context, GroupStore and SettingsStore fields of a MessageNotifier from their
 * providers when the component injects one. create and the constructor only store the three
 * providers. injectFields does the work, and the raw injectMembers also reaches it.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

public final class MessageNotifierMembersInjector implements MembersInjector
{

  @Override
  public void injectMembers(Object target)
  {
    // A target that is not a MessageNotifier throws ClassCastException here.
    MessageNotifier messageNotifier = (MessageNotifier) target;
    injectFields(messageNotifier);
  }

  private final Provider<Context>       contextProvider;
  private final Provider<GroupStore>    conversationsProvider;
  private final Provider<SettingsStore> settingsProvider;

  public MessageNotifierMembersInjector(
      Provider<Context> contextProvider,
      Provider<GroupStore> conversationsProvider,
      Provider<SettingsStore> settingsProvider)
  {
    // These null checks run only when assertions are enabled.
    assert (contextProvider != null);
    this.contextProvider = contextProvider;
    assert (conversationsProvider != null);
    this.conversationsProvider = conversationsProvider;
    assert (settingsProvider != null);
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<MessageNotifier> create(
      Provider<Context> contextProvider,
      Provider<GroupStore> conversationsProvider,
      Provider<SettingsStore> settingsProvider)
  {
    return new MessageNotifierMembersInjector(
        contextProvider, conversationsProvider, settingsProvider);
  }

  public void injectFields(MessageNotifier instance)
  {
    if (instance == null)
    {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called once per injection, so each notifier receives whatever its provider returns at
    // that moment.
    instance.context = contextProvider.get();
    instance.conversations = conversationsProvider.get();
    instance.settings = settingsProvider.get();
  }
}
