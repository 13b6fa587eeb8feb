/*
 * Builds the application's dependency graph. The Builder collects module instances, and build()
 * fills in the missing ones and constructs the component. Its constructor runs initialize, which
 * creates the shared providers and one members injector per injectable type. After that, each
 * inject overload forwards its argument to the matching injector, which sets that object's fields
 * from the providers. ComponentHolder.init builds it once around an AppModule, and classes such as
 * ContactsHelper then call inject(this) from their constructors. Many injectors take the same
 * provider objects, so screens, services and helpers draw from one set of providers.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

import com.mivetor.anchor.connection.AccountLoginTask;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.connection.ConnectionServiceMembersInjector;
import com.mivetor.anchor.connection.ConnectionStateMembersInjector;
import com.mivetor.anchor.connection.ServiceCallMembersInjector;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.events.AppLifecycleMonitorInjector;
import com.mivetor.anchor.events.GcmReceiverService;
import com.mivetor.anchor.events.GcmReceiverServiceInjector;
import com.mivetor.anchor.events.GcmRegisterIntentService;
import com.mivetor.anchor.events.GcmRegisterIntentServiceInjector;
import com.mivetor.anchor.media.AudioSession;
import com.mivetor.anchor.media.AudioSessionInjector;
import com.mivetor.anchor.media.VideoSession;
import com.mivetor.anchor.media.VideoSessionInjector;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.messagingPresence.RosterSyncManager;
import com.mivetor.anchor.messagingPresence.RosterSyncManager_MembersInjector;
import com.mivetor.anchor.messagingPresence.XMPPChatManager;
import com.mivetor.anchor.messagingPresence.XMPPChatManagerInjector;
import com.mivetor.anchor.messagingPresence.XmppManager;
import com.mivetor.anchor.messagingPresence.XmppManager_MembersInjector;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.ConnectivityHolder;
import com.mivetor.anchor.network.ConnectivityHolderMembersInjector;
import com.mivetor.anchor.network.MediaTransmitter;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.network.NetworkManagerMembersInjector;
import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.network.StunTestsMembersInjector;
import com.mivetor.anchor.security.ContextMembersInjector;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.KeyManagerMembersInjector;
import com.mivetor.anchor.security.KeyMaterialStore;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.security.SecurityStateManagerMembersInjector;
import com.mivetor.anchor.security.TrustManagerProvider;
import com.mivetor.anchor.security.TrustManagerProviderMembersInjector;
import com.mivetor.anchor.sip.CallManager;
import com.mivetor.anchor.sip.CallManagerMembersInjector;
import com.mivetor.anchor.sip.IceSession;
import com.mivetor.anchor.sip.IceSessionMembersInjector;
import com.mivetor.anchor.sip.SipCallController;
import com.mivetor.anchor.sip.SipCallControllerMembersInjector;
import com.mivetor.anchor.sip.SipManager;
import com.mivetor.anchor.sip.SipManagerMembersInjector;
import com.mivetor.anchor.sip.SipStackManager;
import com.mivetor.anchor.sip.SipStackStarter;
import com.mivetor.anchor.sip.SipStackStarterMembersInjector;
import com.mivetor.anchor.utils.CallControllerInjector;
import com.mivetor.anchor.utils.NetworkConnectionHolder;
import com.mivetor.anchor.utils.NetworkConnectionHolderInjector;
import com.mivetor.anchor.views.ConnectivityActivity;
import com.mivetor.anchor.views.ConnectivityInjector;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.ContactSelectionInjector;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.GroupSetupInjector;
import com.mivetor.anchor.views.MessageRecipientSelectionActivity;
import com.mivetor.anchor.views.MessageRecipientSelectionInjector;
import com.mivetor.anchor.views.RegisterActivity;
import com.mivetor.anchor.views.RegisterInjector;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.adapters.ChatListAdapterMembersInjector;
import com.mivetor.anchor.views.adapters.MessagesAdapter;
import com.mivetor.anchor.views.adapters.MessagesAdapterMembersInjector;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivityMembersInjector;
import com.mivetor.anchor.views.contactdetails.SaveContactTask;
import com.mivetor.anchor.views.contactdetails.SaveContactTask_MembersInjector;
import com.mivetor.anchor.views.fragments.CallHistoryFragment;
import com.mivetor.anchor.views.fragments.CallHistoryFragmentMembersInjector;
import com.mivetor.anchor.views.fragments.ContactsFragment;
import com.mivetor.anchor.views.fragments.ContactsFragmentMembersInjector;
import com.mivetor.anchor.views.fragments.MessagesFragment;
import com.mivetor.anchor.views.fragments.MessagesFragmentMembersInjector;
import com.mivetor.anchor.views.fragments.SettingsFragment;
import com.mivetor.anchor.views.fragments.SettingsFragmentMembersInjector;
import com.mivetor.anchor.views.helpers.ColoredPreferenceCategory;
import com.mivetor.anchor.views.helpers.ColoredPreferenceCategoryMembersInjector;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.helpers.TutorialOverlayMembersInjector;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.BaseActivity_MembersInjector;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountPresenterImpl;
import com.mivetor.anchor.views.sqrActivities.createaccount.PresenterMembersInjector;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinBaseActivity;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinBaseActivityInjector;

import de.tinysip.stun.STUNDiscoveryRunnable;
import de.tinysip.stun.STUNDiscoveryRunnable_MembersInjector;

/**
 * Holds one injector per injectable type, all built in initialize. Each inject overload only hands
 * its target to the matching injector, so the component is fully wired before build() returns it.
 */
public final class DaggerAppComponent implements AppComponent {

    /**
     * Every field is assigned exactly once, in initialize, and never reassigned afterwards.
     */
    private Provider<Context> contextProvider;
    /**
     * Supplies ConnectionManager to screens, services and other injectors.
     * inject(ConnectionManager) uses connectionInjector instead and never reads this field.
     */
    private Provider<ConnectionManager> connectionManagerProvider;
    /**
     * Taken by more injectors than any other provider, so it must exist before the first injector
     * is built.
     */
    private Provider<SettingsStore> settingsStoreProvider;
    /**
     * Fills BaseActivity. The pin and contact details screens have their own injectors with the
     * same provider list.
     */
    private MembersInjector<BaseActivity> activitiesInjector;
    private MembersInjector<PinBaseActivity> pinActivityInjector;
    private MembersInjector<ContactSelectionActivity> contactSelectionInjector;
    private Provider<KeyManager> keyManagerProvider;
    private Provider<NetworkManager> networkManagerProvider;
    private Provider<ConnectivityHandler> connectivityHandlerProvider;
    private MembersInjector<ConnectionService> connectionServiceInjector;
    private MembersInjector<RegisterActivity> registerActivityInjector;
    private MembersInjector<ContactsFragment> contactsFragmentInjector;
    private Provider<MissedCallRegistry> missedCallRegistryProvider;
    private MembersInjector<CallHistoryFragment> callHistoryInjector;
    private MembersInjector<MessagesFragment> messagesFragmentInjector;
    private MembersInjector<SettingsFragment> settingsFragmentInjector;
    private Provider<CallManager> callManagerProvider;
    private MembersInjector<ConnectionManager> connectionInjector;
    /**
     * Typed SipStackManager and assigned from callModule. The SipManager, SipStackStarter and
     * SipCallController injectors take it.
     */
    private Provider<SipStackManager> sipHandlerProvider;
    private Provider<IceSession> iceSessionProvider;
    private MembersInjector<SipManager> sipManagerInjector;
    private Provider<StunTests> stunTestsProvider;
    private MembersInjector<IceSession> iceSessionInjector;
    private MembersInjector<SecurityStateManager> securityStateManagerInjector;
    private MembersInjector<CallController> callControllerInjector;
    private MembersInjector<XMPPChatManager> chatManagerInjector;
    private MembersInjector<RosterSyncManager> rosterSyncManagerInjector;
    private MembersInjector<ContactManager> contactManagerInjector;
    private MembersInjector<MessagingController> messagingControllerInjector;
    private MembersInjector<CallLogger> callLoggerInjector;
    private MembersInjector<PresenceCoordinator> presenceCoordinatorInjector;
    private MembersInjector<NetworkManager> networkManagerInjector;
    private MembersInjector<SipStackStarter> sipStarterInjector;
    private MembersInjector<StunDiscovery> stunDiscoveryInjector;
    private MembersInjector<STUNDiscoveryRunnable> stunRunnableInjector;
    private Provider<MediaTransmitter> mediaTransmitterProvider;
    private MembersInjector<AudioSession> audioSessionInjector;
    private MembersInjector<VideoSession> videoSessionInjector;
    private MembersInjector<MessageCache> messageCacheInjector;
    private MembersInjector<CallHistoryEntry> callHistoryEntryInjector;
    private MembersInjector<KeyMaterialStore> keyMaterialStoreInjector;
    private MembersInjector<SipCallController> sipCallControllerInjector;
    private MembersInjector<TutorialOverlay> tutorialOverlayInjector;
    private MembersInjector<ContactNameResolver> contactNameResolverInjector;
    private MembersInjector<ConnectivityHolder> connectivityHolderInjector;
    private MembersInjector<NetworkConnectionHolder> networkConnectionHolderInjector;
    private MembersInjector<com.mivetor.anchor.utils.CallController> utilsCallControllerInjector;
    private MembersInjector<AccountLoginTask> accountLoginTaskInjector;
    private MembersInjector<GroupSetupActivity> groupSetupInjector;
    /**
     * Fills the context field of each ContactsHelper, whose constructor calls inject(this) on the
     * component.
     */
    private MembersInjector<ContactsHelper> contactsHelperInjector;
    private MembersInjector<XmppManager> xmppManagerInjector;
    private MembersInjector<MissedCallNotifier> missedCallNotifierInjector;
    private MembersInjector<GroupNotifier> groupNotifierInjector;
    private MembersInjector<MessageNotifier> messageNotifierInjector;
    private MembersInjector<TrustManagerProvider> trustManagerProviderInjector;
    private MembersInjector<AssetFileCache> assetFileCacheInjector;
    private MembersInjector<MessageLabelFormatter> messageLabelFormatterInjector;
    private MembersInjector<ColoredPreferenceCategory> coloredPreferenceCategoryInjector;
    private MembersInjector<AppLifecycleMonitor> appLifecycleMonitorInjector;
    private MembersInjector<GcmReceiverService> gcmReceiverInjector;
    private MembersInjector<GcmRegisterIntentService> gcmRegisterInjector;
    private MembersInjector<ChatMessage> chatMessageInjector;
    private MembersInjector<MessageDatabaseHelper> messageDatabaseHelperInjector;
    private MembersInjector<BackupManager> backupManagerInjector;
    private MembersInjector<CallManager> callManagerInjector;
    /**
     * Supplies SipStackStarter to the connectivity screen. sipStarterInjector, by contrast, fills
     * a SipStackStarter handed to inject.
     */
    private Provider<SipStackStarter> sipStackStarterProvider;
    private MembersInjector<ConnectivityActivity> connectivityActivityInjector;
    private MembersInjector<StunTests> stunTestsInjector;
    private MembersInjector<KeyManager> keyManagerInjector;
    private MembersInjector<MessageRecipientSelectionActivity> messageRecipientInjector;
    private MembersInjector<ContactDetailsActivity> contactDetailsInjector;
    private MembersInjector<SaveContactTask> saveContactTaskInjector;
    private MembersInjector<CreateAccountPresenterImpl> createAccountInjector;
    private MembersInjector<ChatListAdapter> chatListAdapterInjector;
    private MembersInjector<MessagesAdapter> messagesAdapterInjector;

    /**
     * Private, so instances come only from Builder.build(), which has already filled in default
     * modules. The assert is checked only when assertions are enabled.
     */
    private DaggerAppComponent(Builder builder) {
        // With assertions off, a null builder goes on to initialize and fails there on the first
        // read of builder.appModule.
        assert builder != null;
        initialize(builder);
    }

    /**
     * Set at least the AppModule on the returned builder before calling build().
     */
    public static Builder builder() {
        // Each call gives a fresh builder with every module unset.
        return new Builder();
    }

    /**
     * Order matters here. Each create call receives the provider objects as they are at that
     * moment. A provider field or local must therefore be assigned before any create that takes
     * it, or null is passed instead.
     */
    private void initialize(final Builder builder) {

        // Comes first because the network and presence factories and many injectors below take
        // contextProvider.
        this.contextProvider =
                DoubleCheckProvider.wrap(
                        AppContextFactory.create(builder.appModule));

        // Built from networkModule plus the context, so contextProvider must already be set.
        this.connectionManagerProvider =
                DoubleCheckProvider.wrap(
                        NetworkModuleConnectionFactory.create(
                                builder.networkModule, contextProvider));

        // Comes from presenceModule, the ContextModule, together with the context. It needs only
        // contextProvider, so it can be built this early.
        this.settingsStoreProvider =
                DoubleCheckProvider.wrap(
                        DatabaseFactory.create(builder.presenceModule, contextProvider));

        // This and the providers down to backupManagerProvider are locals, kept only to be passed
        // to the injectors below. Every injector that takes one gets the same provider object.
        Provider<SecurityStateManager> securityStateManagerProvider = DoubleCheckProvider.wrap(
                SecurityFactory.create(builder.keyModule));

        // ContactManager, GroupStore, CallLogger and MessagingController all come from
        // presenceModule, which holds a ContextModule, together with the app context.
        Provider<ContactManager> contactManagerProvider = DoubleCheckProvider.wrap(ConfigFactory.create(builder.presenceModule, contextProvider));

        // GroupStore comes from the same two inputs as the ContactManager provider above, so both
        // use the one contextProvider.
        Provider<GroupStore> groupStoreProvider = DoubleCheckProvider.wrap(CacheFactory.create(builder.presenceModule, contextProvider));

        // AccountStoreFactory supplies the CallLogger. When tracing, go by the Provider type, not
        // by the factory name.
        Provider<CallLogger> callLoggerProvider = DoubleCheckProvider.wrap(AccountStoreFactory.create(builder.presenceModule, contextProvider));

        // SessionStoreFactory supplies the MessagingController, the last of the four stores taken
        // from presenceModule.
        Provider<MessagingController> messagingControllerProvider = DoubleCheckProvider.wrap(SessionStoreFactory.create(builder.presenceModule, contextProvider));

        // This is unnamed.CallController from serviceModule, not
        // com.mivetor.anchor.utils.CallController.
        Provider<CallController> callControllerProvider = DoubleCheckProvider.wrap(ServiceModuleCallControllerFactory.create(builder.serviceModule));

        // MessagingFacade and PresenceCoordinator both come from contactsModule, which holds a
        // MessagingModule.
        Provider<MessagingFacade> messagingFacadeProvider = DoubleCheckProvider.wrap(PresenceFactory.create(builder.contactsModule));

        // Mind the pairing. MessagingFactory yields PresenceCoordinator, while PresenceFactory
        // just above yields MessagingFacade, and both read contactsModule.
        Provider<PresenceCoordinator> presenceCoordinatorProvider = DoubleCheckProvider.wrap(MessagingFactory.create(builder.contactsModule));

        // NotificationRegistry comes from sipModule, which holds a CoreModule.
        Provider<NotificationRegistry> notificationRegistryProvider = DoubleCheckProvider.wrap(NotificationRegistryFactory.create(builder.sipModule));

        // Built before the first injector because almost every injector below takes
        // backupManagerProvider.
        Provider<BackupManager> backupManagerProvider = DoubleCheckProvider.wrap(NetworkModuleBackupManagerFactory.create(builder.networkModule, contextProvider));

        // The BaseActivity, PinBaseActivity and ContactDetailsActivity injectors take the same
        // twelve providers in the same order. Keep the three lists in step when one changes.
        this.activitiesInjector =
                BaseActivity_MembersInjector.create(
                        connectionManagerProvider,
                        settingsStoreProvider,
                        securityStateManagerProvider,
                        contactManagerProvider,
                        groupStoreProvider,
                        callLoggerProvider,
                        messagingControllerProvider,
                        callControllerProvider,
                        messagingFacadeProvider,
                        presenceCoordinatorProvider,
                        notificationRegistryProvider,
                        backupManagerProvider);

        // PinBaseActivity gets a separate injector. Only an argument declared as PinBaseActivity
        // at the call to inject reaches it.
        this.pinActivityInjector =
                PinBaseActivityInjector.create(
                        connectionManagerProvider, settingsStoreProvider, securityStateManagerProvider, contactManagerProvider, groupStoreProvider, callLoggerProvider, messagingControllerProvider, callControllerProvider, messagingFacadeProvider, presenceCoordinatorProvider, notificationRegistryProvider, backupManagerProvider);

        // Takes only three providers, all built above, so its place among the injectors is free.
        this.contactSelectionInjector =
                ContactSelectionInjector.create(contactManagerProvider, presenceCoordinatorProvider, settingsStoreProvider);

        // Assigned here because the ConnectionService injector just below is the first to need
        // keyManager, networkManager and connectivityHandler.
        this.keyManagerProvider =
                DoubleCheckProvider.wrap(KeyManagerFactory.create(builder.keyModule));

        // Made from networkModule alone, unlike the connection manager and the connectivity
        // handler, which also take the context.
        this.networkManagerProvider =
                DoubleCheckProvider.wrap(NetworkModuleNetworkFactory.create(builder.networkModule));

        // Taken later by the network manager, connectivity holder, app lifecycle monitor and
        // connectivity activity injectors as well. All of them must stay below this line.
        this.connectivityHandlerProvider =
                DoubleCheckProvider.wrap(
                        NetworkModuleConnectivityHandlerFactory.create(
                                builder.networkModule, contextProvider));

        // Needs every provider created so far except the context. Moving it above the three
        // assignments before it would pass nulls.
        this.connectionServiceInjector =
                ConnectionServiceMembersInjector.create(
                        connectionManagerProvider,
                        callControllerProvider,
                        keyManagerProvider,
                        networkManagerProvider,
                        settingsStoreProvider,
                        securityStateManagerProvider,
                        contactManagerProvider,
                        groupStoreProvider,
                        callLoggerProvider,
                        messagingControllerProvider,
                        connectivityHandlerProvider);

        // The registration screen needs only the network manager.
        this.registerActivityInjector = RegisterInjector.create(networkManagerProvider);
        // Every provider it takes exists from the backup manager onwards, so it could sit anywhere
        // after that point.
        this.contactsFragmentInjector =
                ContactsFragmentMembersInjector.create(contactManagerProvider, presenceCoordinatorProvider, backupManagerProvider, settingsStoreProvider);

        // Created just before the call history injector and reused later by the GCM receiver
        // injector.
        this.missedCallRegistryProvider =
                DoubleCheckProvider.wrap(MissedCallRegistryFactory.create(builder.sipModule));

        // Needs missedCallRegistryProvider from just above. Moving it higher would hand the
        // injector null for that argument.
        this.callHistoryInjector =
                CallHistoryFragmentMembersInjector.create(callLoggerProvider, missedCallRegistryProvider, contactManagerProvider, presenceCoordinatorProvider, backupManagerProvider, settingsStoreProvider);

        // Takes six providers, all built before the first injector, so reordering it within that
        // range changes nothing.
        this.messagesFragmentInjector =
                MessagesFragmentMembersInjector.create(messagingControllerProvider, contactManagerProvider, presenceCoordinatorProvider, groupStoreProvider, settingsStoreProvider, backupManagerProvider);

        // Takes the security state manager and the call log as well. All five providers exist
        // before the first injector.
        this.settingsFragmentInjector =
                SettingsFragmentMembersInjector.create(callLoggerProvider, messagingControllerProvider, securityStateManagerProvider, settingsStoreProvider, backupManagerProvider);

        // Comes from callModule, which holds a SipModule, together with the app context. Needed by
        // connectionInjector, callControllerInjector and gcmRegisterInjector below.
        this.callManagerProvider =
                DoubleCheckProvider.wrap(CallManagerFactory.create(builder.callModule, contextProvider));

        // Fills a ConnectionManager handed to inject(ConnectionManager). It does not take
        // connectionManagerProvider itself.
        this.connectionInjector =
                ConnectionStateMembersInjector.create(
                        callManagerProvider, settingsStoreProvider, networkManagerProvider, messagingFacadeProvider, keyManagerProvider, callControllerProvider, backupManagerProvider);

        // sipHandlerProvider comes from callModule and iceSessionProvider from mediaModule. Both
        // must precede the SipManager and SipCallController injectors.
        this.sipHandlerProvider =
                DoubleCheckProvider.wrap(SipHandlerFactory.create(builder.callModule));

        // Made from mediaModule, the SipTransportModule, through SipTransportFactory. No other
        // provider is needed.
        this.iceSessionProvider =
                DoubleCheckProvider.wrap(SipTransportFactory.create(builder.mediaModule));

        // The first injector to use both SIP providers. It also takes the context.
        this.sipManagerInjector =
                SipManagerMembersInjector.create(sipHandlerProvider, iceSessionProvider, contextProvider);

        // Comes from mediaModule. Must precede the IceSession, NetworkManager, STUN discovery,
        // SipCallController and CallManager injectors.
        this.stunTestsProvider =
                DoubleCheckProvider.wrap(NetworkClientFactory.create(builder.mediaModule));

        // This fills an existing IceSession. It is separate from iceSessionProvider, which
        // supplies IceSession to other injectors.
        this.iceSessionInjector =
                IceSessionMembersInjector.create(stunTestsProvider, securityStateManagerProvider, settingsStoreProvider, contextProvider);

        // Takes connectionManagerProvider, the field built near the top, not connectionInjector.
        this.securityStateManagerInjector =
                SecurityStateManagerMembersInjector.create(keyManagerProvider, connectionManagerProvider, settingsStoreProvider, backupManagerProvider);

        // The injector for unnamed.CallController is built only from the call manager provider.
        this.callControllerInjector = CallControllerFactory.create(callManagerProvider);
        // Takes keyManagerProvider, which is assigned above the ConnectionService injector. That
        // is well before this line.
        this.chatManagerInjector =
                XMPPChatManagerInjector.create(keyManagerProvider, groupStoreProvider, settingsStoreProvider, backupManagerProvider);

        // Built only from presence, backup and settings providers, which all exist before the
        // first injector.
        this.rosterSyncManagerInjector =
                RosterSyncManager_MembersInjector.create(presenceCoordinatorProvider, backupManagerProvider, settingsStoreProvider);

        // These injectors fill instances whose providers were built above. None of them takes the
        // provider of its own type.
        this.contactManagerInjector = ContactManagerMembersInjector.create(settingsStoreProvider);
        // Takes the facade, the contact manager, the group store and the settings, but not
        // messagingControllerProvider, the provider of its own type.
        this.messagingControllerInjector = MessagingControllerInjector.create(messagingFacadeProvider, contactManagerProvider, groupStoreProvider, settingsStoreProvider);

        // The call logger injector needs only the contact manager provider.
        this.callLoggerInjector = CallLoggerInjector.create(contactManagerProvider);

        // Stored as a MembersInjector, so PresenceCoordinatorFactory here yields an injector that
        // fills existing instances rather than a supplier.
        this.presenceCoordinatorInjector = PresenceCoordinatorFactory.create(messagingFacadeProvider, contactManagerProvider, settingsStoreProvider);

        // Both of its providers are assigned above. stunTestsProvider is the later one, so this
        // line must stay below it.
        this.networkManagerInjector =
                NetworkManagerMembersInjector.create(stunTestsProvider, connectivityHandlerProvider);

        // Takes only sipHandlerProvider. It is separate from sipStackStarterProvider, which is
        // built much further down.
        this.sipStarterInjector = SipStackStarterMembersInjector.create(sipHandlerProvider);

        // StunDiscovery and the tinysip STUNDiscoveryRunnable are both wired only from
        // stunTestsProvider.
        this.stunDiscoveryInjector = StunDiscoveryMembersInjector.create(stunTestsProvider);
        // The tinysip runnable is a library class, yet it is filled through this component like
        // the app's own types.
        this.stunRunnableInjector = STUNDiscoveryRunnable_MembersInjector.create(stunTestsProvider);

        // Must precede the audio and video session injectors, which both take it along with the
        // key manager.
        this.mediaTransmitterProvider =
                DoubleCheckProvider.wrap(ServiceModuleMediaTransmitterFactory.create(builder.serviceModule));

        // The audio and video session injectors take the same two providers in the same order.
        this.audioSessionInjector =
                AudioSessionInjector.create(keyManagerProvider, mediaTransmitterProvider);

        this.videoSessionInjector =
                VideoSessionInjector.create(keyManagerProvider, mediaTransmitterProvider);

        // Takes the notification registry provider, the one built from sipModule, along with the
        // settings and the contacts.
        this.messageCacheInjector = MessageCacheInjector.create(settingsStoreProvider, contactManagerProvider, notificationRegistryProvider);
        // Needs only the contact manager provider.
        this.callHistoryEntryInjector = CallHistoryEntryMembersInjector.create(contactManagerProvider);
        // KeyMaterialStore is filled by ContextMembersInjector and needs only the context.
        this.keyMaterialStoreInjector = ContextMembersInjector.create(contextProvider);

        // Takes four providers, and stunTestsProvider, sipHandlerProvider and iceSessionProvider
        // must all be assigned above it.
        this.sipCallControllerInjector =
                SipCallControllerMembersInjector.create(stunTestsProvider, sipHandlerProvider, iceSessionProvider, keyManagerProvider);

        // Needs only the settings provider.
        this.tutorialOverlayInjector = TutorialOverlayMembersInjector.create(settingsStoreProvider);
        // ContactNameResolverFactory returns an injector here, as the field type shows, not a
        // supplier of ContactNameResolver.
        this.contactNameResolverInjector =
                ContactNameResolverFactory.create(contactManagerProvider, contextProvider);

        // Takes only the connectivity handler provider.
        this.connectivityHolderInjector = ConnectivityHolderMembersInjector.create(connectivityHandlerProvider);
        // Takes three providers that are already assigned. None of them comes from a module read
        // after this point.
        this.networkConnectionHolderInjector =
                NetworkConnectionHolderInjector.create(networkManagerProvider, connectionManagerProvider, keyManagerProvider);

        // The fully qualified type is needed here because unnamed.CallController shares the simple
        // name.
        this.utilsCallControllerInjector = CallControllerInjector.create(callLoggerProvider, callControllerProvider, backupManagerProvider);
        // AccountLoginTask is filled by ServiceCallMembersInjector. The types, not the injector
        // name, tie the two together.
        this.accountLoginTaskInjector = ServiceCallMembersInjector.create(connectionManagerProvider, contactManagerProvider, settingsStoreProvider);

        // Takes five providers, including messagingControllerProvider, which none of the other
        // screen injectors here take except the fragments.
        this.groupSetupInjector = GroupSetupInjector.create(contactManagerProvider, presenceCoordinatorProvider, settingsStoreProvider, messagingControllerProvider, backupManagerProvider);
        // ContactsHelper's only injected field is its context, so contextProvider is all this
        // injector needs.
        this.contactsHelperInjector = ContactsHelperMembersInjector.create(contextProvider);

        // XmppManager gets the context and the settings only.
        this.xmppManagerInjector = XmppManager_MembersInjector.create(contextProvider, settingsStoreProvider);

        // MissedCallNotifierFactory returns an injector, as the field type shows.
        this.missedCallNotifierInjector = MissedCallNotifierFactory.create(contextProvider, settingsStoreProvider);
        // Takes its arguments as context, settings, group store. The message notifier injector
        // below takes context, group store, settings, so keep each call's own order when editing.
        this.groupNotifierInjector = GroupNotifierFactory.create(contextProvider, settingsStoreProvider, groupStoreProvider);
        // Same three providers as the group notifier injector, in a different order.
        this.messageNotifierInjector = MessageNotifierMembersInjector.create(contextProvider, groupStoreProvider, settingsStoreProvider);

        // This and the next few injectors take only contextProvider, so they could sit anywhere
        // after its assignment.
        this.trustManagerProviderInjector =
                TrustManagerProviderMembersInjector.create(contextProvider);

        // Context only, like the trust manager injector above.
        this.assetFileCacheInjector = AssetFileCacheMembersInjector.create(contextProvider);
        // FormatterMembersInjector fills MessageLabelFormatter, as the field type shows, from the
        // context alone.
        this.messageLabelFormatterInjector = FormatterMembersInjector.create(contextProvider);

        this.coloredPreferenceCategoryInjector =
                ColoredPreferenceCategoryMembersInjector.create(contextProvider);

        // Takes eight providers, ending with connectivityHandlerProvider, so it must stay below
        // that assignment.
        this.appLifecycleMonitorInjector =
                AppLifecycleMonitorInjector.create(
                        connectionManagerProvider, settingsStoreProvider, securityStateManagerProvider, contactManagerProvider, groupStoreProvider, callLoggerProvider, messagingControllerProvider, connectivityHandlerProvider);

        // The context comes last in this argument list, unlike most injectors here, where it comes
        // first or not at all.
        this.gcmReceiverInjector =
                GcmReceiverServiceInjector.create(
                        missedCallRegistryProvider, settingsStoreProvider, securityStateManagerProvider, contactManagerProvider, callLoggerProvider, contextProvider);

        this.gcmRegisterInjector =
                GcmRegisterIntentServiceInjector.create(settingsStoreProvider, backupManagerProvider, callManagerProvider);

        // A ChatMessage gets the contact manager and the context.
        this.chatMessageInjector = ChatMessageMembersInjector.create(contactManagerProvider, contextProvider);
        // DatabaseHelper_MembersInjector fills MessageDatabaseHelper from the group store provider
        // alone.
        this.messageDatabaseHelperInjector = DatabaseHelper_MembersInjector.create(groupStoreProvider);
        // Fills a BackupManager handed to inject. It is separate from backupManagerProvider, which
        // supplies BackupManager to most injectors above.
        this.backupManagerInjector = BackupManagerMembersInjector.create(securityStateManagerProvider, settingsStoreProvider, messagingControllerProvider, callLoggerProvider);

        // Fills a CallManager handed to inject. It is separate from callManagerProvider and takes
        // key manager, STUN tests and settings instead.
        this.callManagerInjector =
                CallManagerMembersInjector.create(keyManagerProvider, stunTestsProvider, settingsStoreProvider);

        // Comes from callModule. Assigned just before connectivityActivityInjector, its only use
        // in this method.
        this.sipStackStarterProvider = DoubleCheckProvider.wrap(SipInfoFactory.create(builder.callModule));
        // The only injector that takes both sipStackStarterProvider and
        // connectivityHandlerProvider, so it must follow both assignments.
        this.connectivityActivityInjector =
                ConnectivityInjector.create(backupManagerProvider, connectivityHandlerProvider, sipStackStarterProvider, networkManagerProvider, settingsStoreProvider);

        // The StunTests and KeyManager injectors fill existing instances with settings only. They
        // are separate from stunTestsProvider and keyManagerProvider.
        this.stunTestsInjector = StunTestsMembersInjector.create(settingsStoreProvider);
        // Takes only settingsStoreProvider. It does not take keyManagerProvider.
        this.keyManagerInjector = KeyManagerMembersInjector.create(settingsStoreProvider);
        // The recipient picker takes the same contact and presence providers as the contact
        // selection screen, but not the settings.
        this.messageRecipientInjector = MessageRecipientSelectionInjector.create(contactManagerProvider, presenceCoordinatorProvider);

        // Same twelve providers, in the same order, as the BaseActivity injector.
        this.contactDetailsInjector =
                ContactDetailsActivityMembersInjector.create(
                        connectionManagerProvider,
                        settingsStoreProvider,
                        securityStateManagerProvider,
                        contactManagerProvider,
                        groupStoreProvider,
                        callLoggerProvider,
                        messagingControllerProvider,
                        callControllerProvider,
                        messagingFacadeProvider,
                        presenceCoordinatorProvider,
                        notificationRegistryProvider,
                        backupManagerProvider);

        // The save task needs only the contact manager provider.
        this.saveContactTaskInjector =
                SaveContactTask_MembersInjector.create(contactManagerProvider);

        // PresenterMembersInjector fills CreateAccountPresenterImpl, as the field type shows, with
        // the backup manager only.
        this.createAccountInjector =
                PresenterMembersInjector.create(backupManagerProvider);

        // The chat list adapter takes the settings and the contacts. The messages adapter below
        // also takes the group store.
        this.chatListAdapterInjector =
                ChatListAdapterMembersInjector.create(settingsStoreProvider, contactManagerProvider);

        // The last injector built. After it, every field of the component is set.
        this.messagesAdapterInjector =
                MessagesAdapterMembersInjector.create(settingsStoreProvider, contactManagerProvider, groupStoreProvider);

    }

    /**
     * Overloads are chosen at compile time from the argument's declared type. A subclass passed as
     * BaseActivity runs only this injector, even when a more specific overload exists.
     */
    @Override
    public void inject(BaseActivity baseActivity) {
        activitiesInjector.injectMembers(baseActivity);
    }

    @Override
    public void inject(PinBaseActivity pinBaseActivity) {
        // Because these overloads all take one object argument, a literal inject(null) does not
        // compile. The call is ambiguous among them.
        pinActivityInjector.injectMembers(pinBaseActivity);
    }

    @Override
    public void inject(ContactSelectionActivity contactSelectionActivity) {
        contactSelectionInjector.injectMembers(contactSelectionActivity);
    }

    @Override
    public void inject(ConnectionService connectionService) {
        // The service's injector takes eleven providers, the longest list here after the three
        // twelve-provider screen injectors.
        connectionServiceInjector.injectMembers(connectionService);
    }

    @Override
    public void inject(RegisterActivity registerActivity) {
        registerActivityInjector.injectMembers(registerActivity);
    }

    @Override
    public void inject(ContactsFragment contactsFragment) {
        contactsFragmentInjector.injectMembers(contactsFragment);
    }

    @Override
    public void inject(CallHistoryFragment callHistoryFragment) {
        callHistoryInjector.injectMembers(callHistoryFragment);
    }

    @Override
    public void inject(MessagesFragment messagesFragment) {
        messagesFragmentInjector.injectMembers(messagesFragment);
    }

    @Override
    public void inject(SettingsFragment settingsFragment) {
        settingsFragmentInjector.injectMembers(settingsFragment);
    }

    /**
     * Fills members of a ConnectionManager built elsewhere, using connectionInjector rather than
     * connectionManagerProvider.
     */
    @Override
    public void inject(ConnectionManager connectionManager) {
        connectionInjector.injectMembers(connectionManager);
    }

    @Override
    public void inject(SipManager sipManager) {
        sipManagerInjector.injectMembers(sipManager);
    }

    @Override
    public void inject(IceSession iceSession) {
        iceSessionInjector.injectMembers(iceSession);
    }

    @Override
    public void inject(SecurityStateManager securityStateManager) {
        // Fills an existing SecurityStateManager. Injectors that need one receive
        // securityStateManagerProvider instead.
        securityStateManagerInjector.injectMembers(securityStateManager);
    }

    /**
     * Picked only for unnamed.CallController. The utils CallController has its own overload below.
     */
    @Override
    public void inject(CallController callController) {
        callControllerInjector.injectMembers(callController);
    }

    @Override
    public void inject(XMPPChatManager xMPPChatManager) {
        chatManagerInjector.injectMembers(xMPPChatManager);
    }

    @Override
    public void inject(RosterSyncManager rosterSyncManager) {
        rosterSyncManagerInjector.injectMembers(rosterSyncManager);
    }

    @Override
    public void inject(ContactManager contactManager) {
        // Sets only what ContactManagerMembersInjector takes, which is the settings provider.
        contactManagerInjector.injectMembers(contactManager);
    }

    @Override
    public void inject(MessagingController messagingController) {
        // Fills an existing MessagingController. messagingControllerProvider, which supplies them
        // to others, is never passed to this injector.
        messagingControllerInjector.injectMembers(messagingController);
    }

    @Override
    public void inject(CallLogger callLogger) {
        callLoggerInjector.injectMembers(callLogger);
    }

    @Override
    public void inject(PresenceCoordinator presenceCoordinator) {
        presenceCoordinatorInjector.injectMembers(presenceCoordinator);
    }

    @Override
    public void inject(NetworkManager networkManager) {
        networkManagerInjector.injectMembers(networkManager);
    }

    @Override
    public void inject(SipStackStarter sipStackStarter) {
        sipStarterInjector.injectMembers(sipStackStarter);
    }

    @Override
    public void inject(StunDiscovery stunDiscovery) {
        stunDiscoveryInjector.injectMembers(stunDiscovery);
    }

    @Override
    public void inject(STUNDiscoveryRunnable stunDiscoveryRunnable) {
        // Selected for the tinysip runnable type. Passing it as any other declared type would pick
        // a different overload or none.
        stunRunnableInjector.injectMembers(stunDiscoveryRunnable);
    }

    @Override
    public void inject(VideoSession videoSession) {
        videoSessionInjector.injectMembers(videoSession);
    }

    @Override
    public void inject(AudioSession audioSession) {
        audioSessionInjector.injectMembers(audioSession);
    }

    @Override
    public void inject(MessageCache messageCache) {
        messageCacheInjector.injectMembers(messageCache);
    }

    @Override
    public void inject(CallHistoryEntry callHistoryEntry) {
        callHistoryEntryInjector.injectMembers(callHistoryEntry);
    }

    @Override
    public void inject(KeyMaterialStore keyMaterialStore) {
        // KeyMaterialStore receives only the context, through ContextMembersInjector.
        keyMaterialStoreInjector.injectMembers(keyMaterialStore);
    }

    @Override
    public void inject(SipCallController sipCallController) {
        sipCallControllerInjector.injectMembers(sipCallController);
    }

    @Override
    public void inject(TutorialOverlay tutorialOverlay) {
        tutorialOverlayInjector.injectMembers(tutorialOverlay);
    }

    @Override
    public void inject(ContactNameResolver contactNameResolver) {
        contactNameResolverInjector.injectMembers(contactNameResolver);
    }

    @Override
    public void inject(NetworkConnectionHolder networkConnectionHolder) {
        networkConnectionHolderInjector.injectMembers(networkConnectionHolder);
    }

    /**
     * Picked only when the argument is declared as com.mivetor.anchor.utils.CallController.
     */
    @Override
    public void inject(com.mivetor.anchor.utils.CallController callController) {
        utilsCallControllerInjector.injectMembers(callController);
    }

    @Override
    public void inject(AccountLoginTask accountLoginTask) {
        accountLoginTaskInjector.injectMembers(accountLoginTask);
    }

    @Override
    public void inject(GroupSetupActivity groupSetupActivity) {
        groupSetupInjector.injectMembers(groupSetupActivity);
    }

    @Override
    public void inject(ContactsHelper contactsHelper) {
        // ContactsHelperMembersInjector throws NullPointerException for a null argument, so a
        // ContactsHelper must exist before this call.
        contactsHelperInjector.injectMembers(contactsHelper);
    }

    @Override
    public void inject(XmppManager xmppManager) {
        xmppManagerInjector.injectMembers(xmppManager);
    }

    @Override
    public void inject(MissedCallNotifier missedCallNotifier) {
        missedCallNotifierInjector.injectMembers(missedCallNotifier);
    }

    @Override
    public void inject(GroupNotifier groupNotifier) {
        groupNotifierInjector.injectMembers(groupNotifier);
    }

    @Override
    public void inject(MessageNotifier messageNotifier) {
        messageNotifierInjector.injectMembers(messageNotifier);
    }

    @Override
    public void inject(TrustManagerProvider trustManagerProvider) {
        trustManagerProviderInjector.injectMembers(trustManagerProvider);
    }

    @Override
    public void inject(AssetFileCache assetFileCache) {
        assetFileCacheInjector.injectMembers(assetFileCache);
    }

    @Override
    public void inject(MessageLabelFormatter messageLabelFormatter) {
        messageLabelFormatterInjector.injectMembers(messageLabelFormatter);
    }

    @Override
    public void inject(AppLifecycleMonitor appLifecycleMonitor) {
        appLifecycleMonitorInjector.injectMembers(appLifecycleMonitor);
    }

    @Override
    public void inject(GcmReceiverService gcmReceiverService) {
        // The GCM receiver service goes through the injector that also takes the missed-call
        // registry.
        gcmReceiverInjector.injectMembers(gcmReceiverService);
    }

    @Override
    public void inject(GcmRegisterIntentService gcmRegisterIntentService) {
        gcmRegisterInjector.injectMembers(gcmRegisterIntentService);
    }

    @Override
    public void inject(ChatMessage chatMessage) {
        chatMessageInjector.injectMembers(chatMessage);
    }

    @Override
    public void inject(MessageDatabaseHelper messageDatabaseHelper) {
        messageDatabaseHelperInjector.injectMembers(messageDatabaseHelper);
    }

    @Override
    public void inject(BackupManager backupManager) {
        // Fills an existing BackupManager. It does not touch the backupManagerProvider instance
        // given to other injectors.
        backupManagerInjector.injectMembers(backupManager);
    }

    @Override
    public void inject(CallManager callManager) {
        // Fills an existing CallManager through callManagerInjector, not callManagerProvider.
        callManagerInjector.injectMembers(callManager);
    }

    @Override
    public void inject(ConnectivityActivity connectivityActivity) {
        connectivityActivityInjector.injectMembers(connectivityActivity);
    }

    @Override
    public void inject(StunTests stunTests) {
        // Only the settings provider reaches a StunTests passed here.
        stunTestsInjector.injectMembers(stunTests);
    }

    @Override
    public void inject(KeyManager keyManager) {
        keyManagerInjector.injectMembers(keyManager);
    }

    @Override
    public void inject(MessageRecipientSelectionActivity messageRecipientSelectionActivity) {
        messageRecipientInjector.injectMembers(messageRecipientSelectionActivity);
    }

    @Override
    public void inject(ContactDetailsActivity contactDetailsActivity) {
        contactDetailsInjector.injectMembers(contactDetailsActivity);
    }

    @Override
    public void inject(SaveContactTask saveContactTask) {
        saveContactTaskInjector.injectMembers(saveContactTask);
    }

    @Override
    public void inject(CreateAccountPresenterImpl createAccountPresenter) {
        createAccountInjector.injectMembers(createAccountPresenter);
    }

    @Override
    public void inject(ChatListAdapter chatListAdapter) {
        chatListAdapterInjector.injectMembers(chatListAdapter);
    }

    @Override
    public void inject(MessagesAdapter messagesAdapter) {
        // The last overload. Each inject overload has its own injector field, assigned in
        // initialize.
        messagesAdapterInjector.injectMembers(messagesAdapter);
    }

    /**
     * Only appModule is required. Every other module left unset is replaced in build() by a new
     * instance from its no-argument constructor.
     */
    public static final class Builder {
        /**
         * Required. build() throws IllegalStateException while it is still null.
         */
        private AppModule appModule;
        /**
         * Optional, like every module field below it. When null, build() makes a default.
         */
        private NetworkModule networkModule;
        /**
         * Field names do not follow module types: presenceModule holds a ContextModule,
         * contactsModule a MessagingModule, sipModule a CoreModule, callModule a SipModule and
         * mediaModule a SipTransportModule.
         */
        private ContextModule presenceModule;
        private KeyModule keyModule;
        private ServiceModule serviceModule;
        private MessagingModule contactsModule;
        private CoreModule sipModule;
        private SipModule callModule;
        private SipTransportModule mediaModule;

        /**
         * Private, so builder() is the only way to get one.
         */
        private Builder() {
        }

        /**
         * Defaults are written back into the builder. A second build() therefore reuses the same
         * default module instances, but each call returns a new component.
         */
        public AppComponent build() {
            // There is no default for appModule because the context provider is built from it.
            if (appModule == null) {
                // The message uses the canonical name, e.g. "unnamed.AppModule must be set".
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (presenceModule == null) {
                // The default is a plain ContextModule, whose methods each build a new store
                // around the context they receive.
                this.presenceModule = new ContextModule();
            }
            if (keyModule == null) {
                this.keyModule = new KeyModule();
            }
            if (serviceModule == null) {
                this.serviceModule = new ServiceModule();
            }
            if (contactsModule == null) {
                this.contactsModule = new MessagingModule();
            }
            if (sipModule == null) {
                // The default sipModule is a CoreModule, the module whose two methods make the
                // notification and missed-call registries.
                this.sipModule = new CoreModule();
            }
            if (callModule == null) {
                // callModule feeds the call manager, the SIP handler and the SIP stack starter
                // providers.
                this.callModule = new SipModule();
            }
            if (mediaModule == null) {
                // mediaModule feeds iceSessionProvider and stunTestsProvider.
                this.mediaModule = new SipTransportModule();
            }
            // By this point every module field is non-null, and initialize reads them all through
            // the builder it is given.
            return new DaggerAppComponent(this);
        }

        /**
         * Each setter returns this for chaining. Calling a setter twice keeps the last value.
         */
        public Builder setAppModule(AppModule appModule) {
            // The argument goes through Preconditions.checkNotNull before it is stored. build()
            // still checks appModule itself in case this setter was never called.
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }

        public Builder setNetworkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }

        public Builder setServiceModule(ServiceModule serviceModule) {
            this.serviceModule = Preconditions.checkNotNull(serviceModule);
            return this;
        }

        public Builder setKeyModule(KeyModule keyModule) {
            this.keyModule = Preconditions.checkNotNull(keyModule);
            return this;
        }

        /**
         * setSipModule takes a CoreModule and setCallModule a SipModule. Setter names follow the
         * fields, not the module types.
         */
        public Builder setSipModule(CoreModule sipModule) {
            this.sipModule = Preconditions.checkNotNull(sipModule);
            return this;
        }

        public Builder setContactsModule(MessagingModule contactsModule) {
            this.contactsModule = Preconditions.checkNotNull(contactsModule);
            return this;
        }

        /**
         * Takes a SipModule. Passing a SipModule to setSipModule does not compile, since that
         * setter takes a CoreModule.
         */
        public Builder setCallModule(SipModule callModule) {
            this.callModule = Preconditions.checkNotNull(callModule);
            return this;
        }

        /**
         * The SipTransportModule set here is the one initialize reads for the ICE session and STUN
         * tests providers.
         */
        public Builder setMediaModule(SipTransportModule mediaModule) {
            this.mediaModule = Preconditions.checkNotNull(mediaModule);
            return this;
        }

        /**
         * The ContextModule set here is read for the settings store and the four other stores
         * built from the context.
         */
        public Builder setPresenceModule(ContextModule presenceModule) {
            this.presenceModule = Preconditions.checkNotNull(presenceModule);
            return this;
        }
    }
}
