/*
 * Member injector for GroupNotifier. injectMembers sets the context, settings and group repository
 * fields from their providers, calling get once per field on each injection. A null instance
 * raises a NullPointerException, and the constructor asserts act only when Java assertions are
 * enabled. create is a static wrapper around the constructor.
 */
package unnamed;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class GroupNotifierFactory implements MembersInjector<GroupNotifier> {
  private final Provider<Context> contextProvider;
  private final Provider<SettingsStore> settingsProvider;
  private final Provider<GroupStore> groupRepositoryProvider;

  public GroupNotifierFactory(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider, Provider<GroupStore> groupRepositoryProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
    assert groupRepositoryProvider != null;
    this.groupRepositoryProvider = groupRepositoryProvider;
  }

  @Override
  public void injectMembers(GroupNotifier instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
    instance.settings = settingsProvider.get();
    instance.groupRepository = groupRepositoryProvider.get();
  }

  public static MembersInjector<GroupNotifier> create(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider, Provider<GroupStore> groupRepositoryProvider) {  
    return new GroupNotifierFactory(contextProvider, settingsProvider, groupRepositoryProvider);
  }
}
