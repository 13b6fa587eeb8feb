package com.mivetor.anchor.events;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.security.SecurityStateManager;

import unnamed.AndroidLogger;
import unnamed.BackupManager;
import unnamed.CallHistoryEntry2;
import unnamed.CallLogger;
import unnamed.ComponentHolder;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.GroupNotifier;
import unnamed.Logger;
import unnamed.MissedCallRegistry;
import unnamed.SettingsStore;

/**
 * Handles a push message sent to this device's token. The push names what happened
 * ({@link BackupManager.CallLogKind}, as sent by the other party through the back end), who caused
 * it, and when:
 * <ul>
 * <li>MISSED_CALL: the call is written to the call log and a missed-call notification is shown;</li>
 * <li>anything else (an incoming call, a message, a group change): the account session is started
 * if it is down, so the call or the messages themselves can arrive; being added to or kicked from
 * a group is also shown as a notice (GroupNotifier).</li>
 * </ul>
 * Pushes for a device without a stored account are ignored.
 */
public class GcmReceiverService extends IntentService {

    /** The CallLogKind name of the push. */
    public static final String EXTRA_TYPE = "notificationType";
    /** The number of the party the push is about. */
    public static final String EXTRA_SENDER = "sender";
    /** When it happened, in milliseconds since the epoch; the time of arrival when absent. */
    public static final String EXTRA_TIMESTAMP = "timestamp";
    /** The group a group push is about, and its name. */
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_GROUP_NAME = "groupName";

    // Injected by GcmReceiverServiceInjector.
    MissedCallRegistry missedCallRegistry;
    SettingsStore settings;
    SecurityStateManager credentialStore;
    ContactManager contactManager;
    CallLogger callLogger;
    Context context;

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    public GcmReceiverService() {
        super("GcmReceiverService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    /**
     * Runs on the service's worker thread, one push at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return;
        }
        if (!settings.hasUsername() || settings.getUsername().equals("")) {
            return;
        }

        String type = intent.getStringExtra(EXTRA_TYPE);
        logger.info(tag, "Push received: " + type);

        if (BackupManager.CallLogKind.MISSED_CALL.name().equals(type)) {
            String sender = intent.getStringExtra(EXTRA_SENDER);
            if (sender != null && !sender.equals("")) {
                onMissedCall(sender, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        } else {
            if (BackupManager.CallLogKind.ADDED_TO_GROUP.name().equals(type)
                    || BackupManager.CallLogKind.KICKED_FROM_GROUP.name().equals(type)) {
                new GroupNotifier(type, intent.getStringExtra(EXTRA_GROUP_ID), intent.getStringExtra(EXTRA_GROUP_NAME)).show();
            }
            if (ConnectionManager.getState().equals(ConnectionManager.ConnectionState.DISCONNECTED)) {
                context.startService(new Intent(context, ConnectionService.class));
            }
        }
    }

    /**
     * The contacts and the call log may not be open when the app was not running: they are opened
     * for the stored account, the call log with the stored PIN. Without a PIN the call is still
     * notified but not logged.
     */
    private void onMissedCall(String number, long time) {
        String username = settings.getUsername();

        if (!contactManager.isConnected()) {
            contactManager.connect(username);
        }
        Contact contact = contactManager.getContactOrUnknown(number);

        if (!callLogger.isRecording()) {
            if (!credentialStore.isOpen()) {
                credentialStore.open(context, username);
            }
            String password = credentialStore.hasPinStore() ? credentialStore.getPin() : null;
            if (password != null && !password.equals("")) {
                callLogger.startRecording(password);
            }
        }
        if (callLogger.isRecording()) {
            callLogger.addEntryAt(contact, CallHistoryEntry2.EventType.MISSED_CALL, time);
        }

        missedCallRegistry.notifyMissedCall(contact);
    }
}
