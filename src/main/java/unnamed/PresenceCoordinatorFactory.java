/*
 * Member injector for PresenceCoordinator. injectMembers sets the presence service, contact
 * repository and settings fields from their providers, calling get on each provider every time it
 * runs. A null instance raises a NullPointerException, and the constructor asserts against null
 * providers act only when Java assertions are enabled. create is a static shortcut to the
 * constructor, returning the injector as its MembersInjector type.
 */
package unnamed;

import com.mivetor.anchor.messagingPresence.MessagingFacade;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class PresenceCoordinatorFactory implements MembersInjector<PresenceCoordinator> {
  private final Provider<MessagingFacade> presenceServiceProvider;
  private final Provider<ContactManager> contactRepositoryProvider;
  private final Provider<SettingsStore> settingsProvider;

  public PresenceCoordinatorFactory(Provider<MessagingFacade> presenceServiceProvider, Provider<ContactManager> contactRepositoryProvider, Provider<SettingsStore> settingsProvider) {  
    assert presenceServiceProvider != null;
    this.presenceServiceProvider = presenceServiceProvider;
    assert contactRepositoryProvider != null;
    this.contactRepositoryProvider = contactRepositoryProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public void injectMembers(PresenceCoordinator instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenceService = presenceServiceProvider.get();
    instance.contactRepository = contactRepositoryProvider.get();
    instance.settings = settingsProvider.get();
  }

  public static MembersInjector<PresenceCoordinator> create(Provider<MessagingFacade> presenceServiceProvider, Provider<ContactManager> contactRepositoryProvider, Provider<SettingsStore> settingsProvider) {  
    return new PresenceCoordinatorFactory(presenceServiceProvider, contactRepositoryProvider, settingsProvider);
  }
}
