/*
 * Member injector for MissedCallNotifier. injectMembers sets the context and settings fields from
 * their providers on each call and throws a NullPointerException for a null instance. The
 * constructor asserts act only with Java assertions enabled, and create wraps the constructor.
 */
package unnamed;

import android.content.Context;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class MissedCallNotifierFactory implements MembersInjector<MissedCallNotifier> {
  private final Provider<Context> contextProvider;
  private final Provider<SettingsStore> settingsProvider;

  public MissedCallNotifierFactory(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider) {  
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void injectMembers(MissedCallNotifier instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.context = contextProvider.get();
    instance.settings = settingsProvider.get();
  }

  public static MembersInjector<MissedCallNotifier> create(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider) {  
    return new MissedCallNotifierFactory(contextProvider, settingsProvider);
  }
}
