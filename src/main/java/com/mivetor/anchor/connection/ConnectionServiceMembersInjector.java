/*
 * Fills the package-visible dependency fields of a ConnectionService from eleven providers. The
 * constructor, or the static create factory, stores one provider per dependency. injectMembers or
 * injectFields then calls get() on each provider and assigns the result to the matching field.
 * Injection must therefore run before the service uses those fields, as ConnectionService.onCreate
 * does through the component holder. Fields are paired by position, not by name:
 * accountStoreProvider fills sessionManager, and contactManagerProvider fills the CallLogger-typed
 * contactManager.
 */
package com.mivetor.anchor.connection;

import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.CallController;
import unnamed.CallLogger;
import unnamed.ContactManager;
import unnamed.GroupStore;
import unnamed.MembersInjector;
import unnamed.MessagingController;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class ConnectionServiceMembersInjector implements MembersInjector {
   /**
    * Each provider is set once in the constructor and read on every injection. get() is called
    * anew for each injected instance, so whether instances are shared depends on the provider.
    */
   private final Provider<ConnectionManager> stateProvider;
   private final Provider<CallController> pushHandlerProvider;
   private final Provider<KeyManager> keyManagerProvider;
   private final Provider<NetworkManager> networkClientProvider;
   private final Provider<SettingsStore> accountStoreProvider;
   private final Provider<SecurityStateManager> credentialStoreProvider;
   private final Provider<ContactManager> groupManagerProvider;
   private final Provider<GroupStore> presenceManagerProvider;
   private final Provider<CallLogger> contactManagerProvider;
   private final Provider<MessagingController> historyManagerProvider;
   private final Provider<ConnectivityHandler> connectivityProvider;

   @Override
   public void injectMembers(Object instance) {

      // Casts the untyped argument, so anything other than a ConnectionService throws
      // ClassCastException. Null passes the cast and is then rejected by injectFields.
      injectFields((ConnectionService) instance);

   }

   public ConnectionServiceMembersInjector(Provider<ConnectionManager> stateProvider, Provider<CallController> pushHandlerProvider, Provider<KeyManager> keyManagerProvider, Provider<NetworkManager> networkClientProvider, Provider<SettingsStore> accountStoreProvider, Provider<SecurityStateManager> credentialStoreProvider, Provider<ContactManager> groupManagerProvider, Provider<GroupStore> presenceManagerProvider, Provider<CallLogger> contactManagerProvider, Provider<MessagingController> historyManagerProvider, Provider<ConnectivityHandler> connectivityProvider) {
      // These asserts only run when Java assertions are enabled. Otherwise a null provider is
      // stored and surfaces as a NullPointerException at the first injectFields call.
      assert stateProvider != null; // Fail fast
      this.stateProvider = stateProvider;
      assert pushHandlerProvider != null;
      this.pushHandlerProvider = pushHandlerProvider;
      assert keyManagerProvider != null;
      this.keyManagerProvider = keyManagerProvider;
      assert networkClientProvider != null;
      this.networkClientProvider = networkClientProvider;
      assert accountStoreProvider != null;
      this.accountStoreProvider = accountStoreProvider;
      assert credentialStoreProvider != null;
      this.credentialStoreProvider = credentialStoreProvider;
      assert groupManagerProvider != null;
      this.groupManagerProvider = groupManagerProvider;
      assert presenceManagerProvider != null;
      this.presenceManagerProvider = presenceManagerProvider;
      assert contactManagerProvider != null;
      this.contactManagerProvider = contactManagerProvider;
      assert historyManagerProvider != null;
      this.historyManagerProvider = historyManagerProvider;
      assert connectivityProvider != null;
      this.connectivityProvider = connectivityProvider;
   }

   /**
    * Returns the injector typed for ConnectionService. It forwards all eleven providers to the
    * constructor in the same order, so the argument order must match.
    */
   public static MembersInjector<ConnectionService> create(Provider<ConnectionManager> stateProvider, Provider<CallController> pushHandlerProvider, Provider<KeyManager> keyManagerProvider, Provider<NetworkManager> networkClientProvider, Provider<SettingsStore> accountStoreProvider, Provider<SecurityStateManager> credentialStoreProvider, Provider<ContactManager> groupManagerProvider, Provider<GroupStore> presenceManagerProvider, Provider<CallLogger> contactManagerProvider, Provider<MessagingController> historyManagerProvider, Provider<ConnectivityHandler> connectivityProvider) {
      return new ConnectionServiceMembersInjector(stateProvider, pushHandlerProvider, keyManagerProvider, networkClientProvider, accountStoreProvider, credentialStoreProvider, groupManagerProvider, presenceManagerProvider, contactManagerProvider, historyManagerProvider, connectivityProvider);
   }

   public void injectFields(ConnectionService instance) {
      if (instance == null) {
         throw new NullPointerException("Cannot inject members into a null reference");
      }
      // Each get() result goes straight into a field of the service; stateProvider supplies the
      // ConnectionManager that onStartCommand and onDestroy use.
      instance.connectionManager = stateProvider.get();
      instance.pushHandler = pushHandlerProvider.get();
      instance.keyManager = keyManagerProvider.get();
      instance.networkClient = networkClientProvider.get();
      // accountStoreProvider supplies the SettingsStore that the service calls sessionManager,
      // which holds the username and the password-required flags.
      instance.sessionManager = accountStoreProvider.get();
      instance.credentialStore = credentialStoreProvider.get();
      instance.groupManager = groupManagerProvider.get();
      instance.presenceManager = presenceManagerProvider.get();
      instance.contactManager = contactManagerProvider.get();
      instance.historyManager = historyManagerProvider.get();
      instance.connectivity = connectivityProvider.get();
   }
}
