/*
 * Fills seven package-visible dependency fields of a ConnectionManager from providers. The
 * constructor, or the static create factory that forwards its arguments in order, stores the
 * providers. injectMembers casts its argument and delegates to injectFields, which calls get() on
 * every provider and assigns each result to the field of the same name. Injection has to run
 * before the manager uses those fields.
 */
package com.mivetor.anchor.connection;

import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.sip.CallManager;

import unnamed.BackupManager;
import unnamed.CallController;
import unnamed.MembersInjector;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class ConnectionStateMembersInjector implements MembersInjector {
   private final Provider<CallManager> callManager;
   private final Provider<SettingsStore> accountStore;
   private final Provider<NetworkManager> networkClient;
   private final Provider<MessagingFacade> presenceProvider;
   private final Provider<KeyManager> keyManager;
   private final Provider<CallController> pushHandler;
   private final Provider<BackupManager> appSettings;

   /**
    * Inject members
    *
    * @param instance instance
    */
   @Override
   public void injectMembers(Object instance) {

      // A non-ConnectionManager argument throws ClassCastException here; null reaches injectFields
      // and triggers its NullPointerException.
      injectFields((ConnectionManager) instance);

   }

   public ConnectionStateMembersInjector(Provider<CallManager> callManager, Provider<SettingsStore> accountStore, Provider<NetworkManager> networkClient,
                                         Provider<MessagingFacade> presenceProvider, Provider<KeyManager> keyManager, Provider<CallController> pushHandler, Provider<BackupManager> appSettings) {
      // Null checks apply only when assertions are enabled. With them off, a null provider fails
      // later inside injectFields, when get() is called on it.
      assert callManager != null; // Fail fast
      this.callManager = callManager;
      assert accountStore != null;
      this.accountStore = accountStore;
      assert networkClient != null;
      this.networkClient = networkClient;
      assert presenceProvider != null;
      this.presenceProvider = presenceProvider;
      assert keyManager != null;
      this.keyManager = keyManager;
      assert pushHandler != null;
      this.pushHandler = pushHandler;
      assert appSettings != null;
      this.appSettings = appSettings;
   }

   /**
    * Create
    *
    * @param callManager     call manager
    * @param accountStore    account store
    * @param networkClient   network client
    * @param presenceProvider     presence provider
    * @param keyManager      key manager
    * @param pushHandler     push handler
    * @param appSettings     app settings
    * @return member
    */
   public static MembersInjector<ConnectionManager> create(Provider<CallManager> callManager, Provider<SettingsStore> accountStore,
                      Provider<NetworkManager> networkClient, Provider<MessagingFacade> presenceProvider, Provider<KeyManager> keyManager,
                      Provider<CallController> pushHandler, Provider<BackupManager> appSettings) {
      return new ConnectionStateMembersInjector(callManager, accountStore, networkClient, presenceProvider, keyManager, pushHandler, appSettings);
   }

   /**
    * Inject fields
    *
    * @param instance instance
    */
   public void injectFields(ConnectionManager instance) {
      if (instance == null) {
         throw new NullPointerException("Cannot inject members into a null reference");
      }
      // The assignments do not depend on one another, so their order carries no meaning. A get()
      // that throws leaves the earlier fields set and the later ones untouched.
      instance.callManager = callManager.get();
      instance.accountStore = accountStore.get();
      instance.networkClient = networkClient.get();
      instance.presenceProvider = presenceProvider.get();
      instance.keyManager = keyManager.get();
      instance.pushHandler = pushHandler.get();
      instance.appSettings = appSettings.get();
   }
}
