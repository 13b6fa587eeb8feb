/*
 * Fills three dependency fields of an AccountLoginTask, the runnable that ConnectionService starts
 * on a new thread to log in. injectMembers casts its argument and delegates to injectFields, which
 * reads each provider once per call.
 */
package com.mivetor.anchor.connection;

import unnamed.ContactManager;
import unnamed.MembersInjector;
import javax.inject.Provider;
import unnamed.SettingsStore;

public final class ServiceCallMembersInjector implements MembersInjector {
   private final Provider<ConnectionManager> stateProvider;
   private final Provider<ContactManager> groupManagerProvider;
   private final Provider<SettingsStore> accountStoreProvider;

   @Override
   public void injectMembers(Object instance) {

      // Any type other than AccountLoginTask throws ClassCastException; a null argument is caught
      // by injectFields.
      injectFields((AccountLoginTask) instance);

   }

   public ServiceCallMembersInjector(Provider<ConnectionManager> stateProvider, Provider<ContactManager> groupManagerProvider, Provider<SettingsStore> accountStoreProvider) {
      assert stateProvider != null; // Fail fast
      this.stateProvider = stateProvider;
      assert groupManagerProvider != null;
      this.groupManagerProvider = groupManagerProvider;
      assert accountStoreProvider != null;
      this.accountStoreProvider = accountStoreProvider;
   }

   public static MembersInjector<AccountLoginTask> create(Provider<ConnectionManager> stateProvider, Provider<ContactManager> groupManagerProvider, Provider<SettingsStore> accountStoreProvider) {
      return new ServiceCallMembersInjector(stateProvider, groupManagerProvider, accountStoreProvider);
   }

   public void injectFields(AccountLoginTask instance) {
      if (instance == null) {
         throw new NullPointerException("Cannot inject members into a null reference");
      }
      instance.connectionManager = stateProvider.get();
      // groupManagerProvider supplies a ContactManager into the field named contactManager;
      // accountStoreProvider fills accountStore.
      instance.contactManager = groupManagerProvider.get();
      instance.accountStore = accountStoreProvider.get();
   }
}
