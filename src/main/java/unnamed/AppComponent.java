/*
 * Declares the members-injection entry points of the app's object graph: each method takes an
 * object that its own code has already constructed, such as an activity, fragment, service, task,
 * adapter or manager, and the implementation sets that object's injected members from the bindings
 * it holds. Nothing is created or returned, so a class has its dependencies only after it has
 * passed itself to the matching method. A class that starts declaring injected members needs a new
 * overload here before the generated implementation will fill them.
 */
package unnamed;

import com.mivetor.anchor.connection.AccountLoginTask;
import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.events.AppLifecycleMonitor;
import com.mivetor.anchor.events.GcmReceiverService;
import com.mivetor.anchor.events.GcmRegisterIntentService;
import com.mivetor.anchor.media.AudioSession;
import com.mivetor.anchor.media.VideoSession;
import com.mivetor.anchor.messagingPresence.RosterSyncManager;
import com.mivetor.anchor.messagingPresence.XMPPChatManager;
import com.mivetor.anchor.messagingPresence.XmppManager;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.KeyMaterialStore;
import com.mivetor.anchor.security.SecurityStateManager;
import com.mivetor.anchor.security.TrustManagerProvider;
import com.mivetor.anchor.sip.CallManager;
import com.mivetor.anchor.sip.IceSession;
import com.mivetor.anchor.sip.SipCallController;
import com.mivetor.anchor.sip.SipManager;
import com.mivetor.anchor.sip.SipStackStarter;
import com.mivetor.anchor.utils.NetworkConnectionHolder;
import com.mivetor.anchor.views.ConnectivityActivity;
import com.mivetor.anchor.views.ContactSelectionActivity;
import com.mivetor.anchor.views.GroupSetupActivity;
import com.mivetor.anchor.views.MessageRecipientSelectionActivity;
import com.mivetor.anchor.views.RegisterActivity;
import com.mivetor.anchor.views.adapters.ChatListAdapter;
import com.mivetor.anchor.views.adapters.MessagesAdapter;
import com.mivetor.anchor.views.contactdetails.ContactDetailsActivity;
import com.mivetor.anchor.views.contactdetails.SaveContactTask;
import com.mivetor.anchor.views.fragments.CallHistoryFragment;
import com.mivetor.anchor.views.fragments.ContactsFragment;
import com.mivetor.anchor.views.fragments.MessagesFragment;
import com.mivetor.anchor.views.fragments.SettingsFragment;
import com.mivetor.anchor.views.helpers.TutorialOverlay;
import com.mivetor.anchor.views.sqrActivities.BaseActivity;
import com.mivetor.anchor.views.sqrActivities.createaccount.CreateAccountPresenterImpl;
import com.mivetor.anchor.views.sqrActivities.pinActivities.PinBaseActivity;

import de.tinysip.stun.STUNDiscoveryRunnable;

/**
 * The object graph seen by its users: each type that receives injected fields has its own inject
 * overload. Get the instance from {@link ComponentHolder#getComponent()}; {@link DaggerAppComponent} is the
 * only implementation.
 * <p/>
 * The overload is chosen from the argument's declared type, so a subclass passed as its base type
 * gets only the base type's fields.
 */
public interface AppComponent {

    /**
     * Overloads are picked at compile time. PinCreateActivity has no overload of its own, so
     * inject(this) inside it resolves to the PinBaseActivity method below. Any injected field
     * declared only in PinCreateActivity would therefore stay unset until that class gets its own
     * overload.
     */
    void inject(BaseActivity baseActivity);

    void inject(PinBaseActivity pinBaseActivity);

    void inject(ContactSelectionActivity contactSelectionActivity);

    void inject(ConnectionService connectionService);

    void inject(RegisterActivity registerActivity);

    void inject(ContactsFragment contactsFragment);

    void inject(CallHistoryFragment callHistoryFragment);

    void inject(MessagesFragment messagesFragment);

    void inject(SettingsFragment settingsFragment);

    void inject(ConnectionManager connectionManager);

    void inject(SipManager sipManager);

    void inject(IceSession iceSession);

    void inject(SecurityStateManager securityStateManager);

    /**
     * This CallController is the class in this package. The overload further down takes
     * com.mivetor.anchor.utils.CallController, a different type, so which one a call site reaches
     * depends on which CallController it imports.
     */
    void inject(CallController callController);

    void inject(XMPPChatManager xMPPChatManager);

    void inject(RosterSyncManager rosterSyncManager);

    void inject(ContactManager contactManager);

    void inject(MessagingController messagingController);

    /**
     * A CallLogger made by ContextModule through AccountStoreFactory gets only what
     * createCallLogger gives it. Objects returned from a provides method are not members-injected,
     * so its injected fields are set only when the instance is also passed here.
     */
    void inject(CallLogger callLogger);

    void inject(PresenceCoordinator presenceCoordinator);

    void inject(NetworkManager networkManager);

    void inject(SipStackStarter sipStackStarter);

    void inject(StunDiscovery stunDiscovery);

    /**
     * Classes outside the app's own packages, like this one from de.tinysip.stun, take part the
     * same way: whoever creates the instance passes it here to have its fields set.
     */
    void inject(STUNDiscoveryRunnable stunDiscoveryRunnable);

    void inject(VideoSession videoSession);

    /**
     * AudioCaptureRunnable and AudioPlaybackRunnable have no overload. They receive an
     * AudioSession through their constructors and build their own loggers, so they take nothing
     * from the graph directly.
     */
    void inject(AudioSession audioSession);

    void inject(MessageCache messageCache);

    void inject(CallHistoryEntry callHistoryEntry);

    void inject(KeyMaterialStore keyMaterialStore);

    void inject(SipCallController sipCallController);

    void inject(TutorialOverlay tutorialOverlay);

    void inject(ContactNameResolver contactNameResolver);

    void inject(NetworkConnectionHolder networkConnectionHolder);

    void inject(com.mivetor.anchor.utils.CallController callController);

    void inject(AccountLoginTask accountLoginTask);

    void inject(GroupSetupActivity groupSetupActivity);

    void inject(ContactsHelper contactsHelper);

    void inject(XmppManager xmppManager);

    void inject(MissedCallNotifier missedCallNotifier);

    void inject(GroupNotifier groupNotifier);

    void inject(MessageNotifier messageNotifier);

    void inject(TrustManagerProvider trustManagerProvider);

    void inject(AssetFileCache assetFileCache);

    void inject(MessageLabelFormatter messageLabelFormatter);

    void inject(AppLifecycleMonitor appLifecycleMonitor);

    void inject(GcmReceiverService gcmReceiverService);

    void inject(GcmRegisterIntentService gcmRegisterIntentService);

    void inject(ChatMessage chatMessage);

    void inject(MessageDatabaseHelper messageDatabaseHelper);

    void inject(BackupManager backupManager);

    void inject(CallManager callManager);

    void inject(ConnectivityActivity connectivityActivity);

    void inject(StunTests stunTests);

    void inject(KeyManager keyManager);

    void inject(MessageRecipientSelectionActivity messageRecipientSelectionActivity);

    void inject(ContactDetailsActivity contactDetailsActivity);

    void inject(SaveContactTask saveContactTask);

    void inject(CreateAccountPresenterImpl createAccountPresenter);

    void inject(ChatListAdapter chatListAdapter);

    void inject(MessagesAdapter messagesAdapter);
}
