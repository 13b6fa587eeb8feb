package unnamed;

import android.content.Context;

import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.security.PostQuantumKeyManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The chat layer between the screens and MessagingFacade. It sends texts and group system
 * messages through the facade and stores them in the message database (MessageDatabaseHelper),
 * and, as the facade's connection listener, stores incoming messages and receipts, posts
 * notifications and hands history, typing and room changes to the screens:
 * <ul>
 * <li>chatView: the open one-to-one room (ChatRoomActivity) or group settings screen;</li>
 * <li>messageListener: the open group chat (GroupChatActivity);</li>
 * <li>contactsCallback, callGate and typingListener: the conversation list (MessagesFragment),
 * which gets the room list, redraws and typing marks.</li>
 * </ul>
 * A ChatView's isMuted(id) tells whether it shows that conversation; such messages are stored as
 * seen and raise no notification.
 * <p/>
 * Message types: 0 one-to-one text, 2 group text, and the group system messages 3 (user left,
 * the content is the user), 4 (users joined, comma-joined users), 5 (user kicked, the user) and
 * 6 (subject changed, the subject), as ChatListAdapter shows them.
 * <p/>
 * The database is opened by start3/startWithKey and closed by stop; without it nothing is
 * stored and no history is shown. messagingFacade, contactManager, groupStore and settingsStore
 * are filled by MessagingControllerInjector.
 */
public class MessagingController implements MessagingListener, BinaryStore {

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    MessagingFacade messagingFacade;
    ContactManager contactManager;
    GroupStore groupStore;
    SettingsStore settingsStore;

    private final Context context;
    private final MessageCache cache;

    /**
     * Room lists are built and the undelivered messages resent here, one job after the other,
     * off the callers' threads. The thread does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MessagingController");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile MessageDatabaseHelper database = null;
    private volatile boolean started = false;

    /**
     * Set once the XMPP login finished (onLoggedIn); the key exchange needs a logged-in facade.
     */
    private volatile boolean sessionReady = false;

    private volatile ChatView chatView = null;
    private volatile ChatView messageListener = null;
    private volatile ContactsCallback contactsCallback = null;
    private volatile CallGate callGate = null;
    private volatile TypingListener typingListener = null;
    private volatile EncryptionListener encryptionListener = null;
    private volatile String activeConversation = null;

    /**
     * Post-quantum key exchanges this side started, by peer, until the responder key arrives.
     */
    private final HashMap<String, PostQuantumKeyManager> keyExchanges = new HashMap<>();

    /**
     * Peers with a finished key exchange; texts to them are sent with the exchanged key.
     */
    private final HashSet<String> secureSessions = new HashSet<>();

    public MessagingController(Context context) {
        // Injection comes first: the listener registrations below use the facade.
        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.context = context;
        this.cache = new MessageCache();

        messagingFacade.setConnectionListener(this);
        messagingFacade.setMessageListener(this);
    }

    // ------------------------------------------------------------------ start / stop

    /**
     * Opens the message database of the logged-in user with the given key.
     */
    public synchronized void startWithKey(String key) {
        database = MessageDatabaseHelper.getInstance(context, key, settingsStore.getUsername());
        started = true;
    }

    /**
     * The same as startWithKey, with the login password as the key.
     */
    public void start3(String password) {
        startWithKey(password);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Closes the message database and drops the cached histories.
     */
    public synchronized void stop() {
        started = false;
        if (database != null) {
            database.close();
            database = null;
        }
        cache.clear();
    }

    // ------------------------------------------------------------------ listeners

    public void setChatView(ChatView view) {
        chatView = view;
    }

    public void setMessageListener(ChatView view) {
        messageListener = view;
    }

    public void setContactsCallback(ContactsCallback callback) {
        contactsCallback = callback;
    }

    public void setCallGate(CallGate gate) {
        callGate = gate;
    }

    public void setTypingListener(TypingListener listener) {
        typingListener = listener;
    }

    public void setEncryptionListener(EncryptionListener listener) {
        encryptionListener = listener;
    }

    /**
     * The one-to-one conversation on screen; its notification is removed, and key exchange
     * progress is reported for it only.
     */
    public void setActiveConversation(String number) {
        activeConversation = number;
        if (number != null) {
            cache.cancelNotification(number);
        }
    }

    /**
     * The one-to-one room is gone: forget it and its encryption listener.
     */
    public void release() {
        activeConversation = null;
        encryptionListener = null;
    }

    // ------------------------------------------------------------------ rooms

    /**
     * One RoomInfo per stored conversation, contacts resolved, newest first.
     */
    public List<RoomInfo> getRooms() {
        MessageDatabaseHelper db = database;
        List<RoomInfo> rooms = new ArrayList<>();
        if (db != null) {
            try {
                rooms = db.getChatSummaries();
            } catch (SQLException e) {
                logger.verboseWithThrowable(tag, "Could not load the conversations", e);
            }
        }
        return new ContactNameResolver().prepareContacts(rooms);
    }

    /**
     * Hands a fresh room list to the conversation list, off the caller's thread.
     */
    public void notifyRoomsChanged() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ContactsCallback callback = contactsCallback;
                if (callback != null && callback.isLoaded()) {
                    callback.onContactsLoaded(getRooms());
                }
            }
        });
    }

    /**
     * Called by the group settings screen after a change to the group; the room list shows it.
     */
    public void refresh() {
        notifyRoomsChanged();
    }

    /**
     * Called by the one-to-one room after marking it read; the room list shows the unread count.
     */
    public void refreshMessages() {
        notifyRoomsChanged();
    }

    /**
     * Called by the group chat after marking it read; the room list shows the unread count.
     */
    public void updateUnreadCount() {
        notifyRoomsChanged();
    }

    public ChatMessage getLastMessage(String conversationId) {
        MessageDatabaseHelper db = database;
        return db != null ? db.getLastMessage(conversationId) : null;
    }

    /**
     * Drops the cached history and the notification of a conversation; the stored messages stay.
     */
    public void clearMessages(String conversationId) {
        cache.remove(conversationId);
        cache.cancelNotification(conversationId);
    }

    /**
     * Deletes the stored one-to-one conversation with the number; the room list shows it gone.
     */
    public boolean deleteChat(String number) {
        MessageDatabaseHelper db = database;
        boolean deleted = false;
        if (db != null) {
            try {
                deleted = db.deleteChat(number);
            } catch (SQLException e) {
                logger.verboseWithThrowable(tag, "Could not delete the chat", e);
            }
        }
        clearMessages(number);
        notifyRoomsChanged();
        return deleted;
    }

    /**
     * Deletes the stored messages of the group chat.
     */
    public boolean deleteGroupChat(String groupId) {
        MessageDatabaseHelper db = database;
        boolean deleted = false;
        if (db != null) {
            try {
                deleted = db.deleteGroupChat(groupId);
            } catch (SQLException e) {
                logger.verboseWithThrowable(tag, "Could not delete the group chat", e);
            }
        }
        clearMessages(groupId);
        return deleted;
    }

    /**
     * Marks the group as deleted by the user: it stays joined, and its history is fetched again
     * only from now on.
     */
    public void removeGroupChat(String groupId) {
        groupStore.markGroupDeleted(groupId);
    }

    /**
     * Forgets a group the user left: its stored messages and its entry in the group store.
     */
    public void deleteGroup(String groupId) {
        deleteGroupChat(groupId);
        groupStore.removeGroup(groupId);
        notifyRoomsChanged();
    }

    // ------------------------------------------------------------------ history

    /**
     * Shows the stored history of the one-to-one conversation in the chat view.
     */
    public void loadHistory(String number) {
        ChatView view = chatView;
        if (view != null && number != null) {
            view.showHistory(history(number), null);
        }
    }

    /**
     * Called when the group chat comes to the front: removes the group's notification and shows
     * its history in the group chat view.
     */
    public void clearGroupNotifications(String groupId) {
        if (groupId == null) {
            return;
        }
        cache.cancelNotification(groupId);
        ChatView view = messageListener;
        if (view != null) {
            view.showHistory(history(groupId), null);
        }
    }

    public void markAsRead(String number) {
        markSeen(number);
    }

    public void markGroupRead(String groupId) {
        markSeen(groupId);
    }

    private void markSeen(String conversationId) {
        MessageDatabaseHelper db = database;
        if (db != null && conversationId != null) {
            try {
                db.markSeen(conversationId);
            } catch (SQLException e) {
                logger.verboseWithThrowable(tag, "Could not mark the chat read", e);
            }
        }
        if (conversationId != null) {
            cache.cancelNotification(conversationId);
        }
    }

    /**
     * A copy of the conversation's cached history, loaded from the database on first use. The
     * copy holds the cached message objects themselves.
     */
    private synchronized ArrayList<ChatMessage> history(String conversationId) {
        ArrayList<ChatMessage> messages = cache.get(conversationId);
        if (messages == null) {
            messages = new ArrayList<>();
            MessageDatabaseHelper db = database;
            if (db != null) {
                try {
                    messages = db.getMessagesByChat(conversationId);
                    cache.put(conversationId, messages);
                } catch (SQLException e) {
                    logger.verboseWithThrowable(tag, "Could not load the history", e);
                }
            }
        }
        return new ArrayList<>(messages);
    }

    /**
     * Saves the message and appends it to its cached history.
     */
    private synchronized void store(ChatMessage message) {
        MessageDatabaseHelper db = database;
        if (db != null) {
            db.saveMessage(message);
            cache.add(message);
        }
    }

    /**
     * The view that shows the conversation, or null.
     */
    private ChatView viewFor(String conversationId) {
        ChatView view = messageListener;
        if (view != null && view.isMuted(conversationId)) {
            return view;
        }
        view = chatView;
        if (view != null && view.isMuted(conversationId)) {
            return view;
        }
        return null;
    }

    // ------------------------------------------------------------------ one-to-one

    /**
     * Sends a text to the number; with a finished key exchange it is encrypted with the
     * exchanged key. The sent text is stored and shown.
     */
    public boolean sendText(String number, String text) {
        String packetId = messagingFacade.sendMessage(number, text, isSecure(number));
        if (packetId == null || packetId.isEmpty()) {
            return false;
        }
        ChatMessage message = new ChatMessage(contactManager.getContactOrUnknown(number), text, packetId, 0);
        store(message);
        loadHistory(number);
        notifyRoomsChanged();
        return true;
    }

    /**
     * Sends a stored, undelivered one-to-one message again under its packet id.
     */
    public boolean resendMessage(ChatMessage message) {
        String packetId = messagingFacade.sendObject(message, isSecure(message.getAddress()));
        return packetId != null && !packetId.isEmpty();
    }

    private boolean isSecure(String number) {
        synchronized (secureSessions) {
            return secureSessions.contains(number);
        }
    }

    /**
     * Starts a post-quantum key exchange with the number unless one is running or done. The
     * encryption listener is told that the session is being established.
     */
    public void requestSecureHistory(String number) {
        if (number == null || !sessionReady || isSecure(number)) {
            return;
        }
        PostQuantumKeyManager exchange;
        synchronized (keyExchanges) {
            if (keyExchanges.containsKey(number)) {
                return;
            }
            exchange = new PostQuantumKeyManager();
            keyExchanges.put(number, exchange);
        }
        EncryptionListener listener = encryptionListener;
        if (listener != null) {
            listener.onSessionEstablishing();
        }
        messagingFacade.sendBytes(number, exchange.getInitiatorPublicKey());
    }

    /**
     * A peer started a key exchange (its initiator key): answer with the responder key and use
     * the resulting key for this peer.
     */
    @Override
    public void saveBytes(byte[] initiatorKey, String from) {
        PostQuantumKeyManager exchange = new PostQuantumKeyManager();
        byte[] responderKey = exchange.getResponderPublicKey(initiatorKey);
        if (responderKey == null) {
            return;
        }
        messagingFacade.sendResponderBytes(from, responderKey);
        establishSecureSession(from, exchange.getSymmetricKey(exchange.getResponderSSV()));
    }

    /**
     * The answer (responder key) to a key exchange this side started.
     */
    @Override
    public void appendBytes(byte[] responderKey, String from) {
        PostQuantumKeyManager exchange;
        synchronized (keyExchanges) {
            exchange = keyExchanges.remove(from);
        }
        if (exchange != null) {
            establishSecureSession(from, exchange.getSymmetricKey(exchange.getInitiatorSSV(responderKey)));
        }
    }

    private void establishSecureSession(String peer, byte[] key) {
        if (key == null) {
            return;
        }
        messagingFacade.forwardEncryptedBytes(key, peer);
        messagingFacade.forwardBytes(key, peer);
        synchronized (secureSessions) {
            secureSessions.add(peer);
        }
        EncryptionListener listener = encryptionListener;
        if (listener != null && peer.equals(activeConversation)) {
            listener.onSendComplete();
        }
    }

    // ------------------------------------------------------------------ groups

    public void startTyping(String groupId) {
        messagingFacade.requestPresence(groupId);
    }

    public void stopTyping(String groupId) {
        messagingFacade.acceptPresence(groupId);
    }

    /**
     * Sends a text to the group; the sent text is stored and shown.
     */
    public boolean sendMessage(String groupId, String text) {
        return storeSent(groupId, text, messagingFacade.sendMessageDefault(groupId, text), 2);
    }

    /**
     * Sends a stored, undelivered group message again under its packet id.
     */
    public boolean resendMessage(String groupId, ChatMessage message) {
        String packetId = messagingFacade.sendObjectMessage(groupId, message);
        return packetId != null && !packetId.isEmpty();
    }

    /**
     * Creates the group room with the members and the subject (name).
     */
    public FlagHolder createGroup(String groupId, ArrayList<String> members, String name) {
        return messagingFacade.sendToRecipients(groupId, members, name);
    }

    public boolean inviteUsers(String groupId, ArrayList<String> users) {
        return messagingFacade.canSendToList(groupId, users);
    }

    public boolean changeSubject(String groupId, String subject) {
        return messagingFacade.canSend(groupId, subject);
    }

    /**
     * Tells the group that users were added (system message 4, the comma-joined users).
     */
    public boolean saveMembersAdded(String groupId, String users) {
        return storeSent(groupId, users, messagingFacade.sendEncryptedMessage(groupId, users), 4);
    }

    /**
     * Tells the group that its subject changed (system message 6).
     */
    public boolean saveSubjectChange(String groupId, String subject) {
        return storeSent(groupId, subject, messagingFacade.sendSecureMessage(groupId, subject), 6);
    }

    /**
     * Kicks the user from the group; the room is told by system message 5.
     */
    public boolean kickUser(String groupId, String user) {
        String packetId = messagingFacade.kickMember(groupId, user);
        if (packetId == null) {
            return false;
        }
        storeSent(groupId, user, packetId, 5);
        return true;
    }

    /**
     * Leaves the group; the members are told by system message 3.
     */
    public boolean leaveGroup(String groupId, ArrayList<String> members) {
        String packetId = messagingFacade.queryRecipients(groupId, members);
        if (packetId == null) {
            return false;
        }
        storeSent(groupId, settingsStore.getUsername(), packetId, 3);
        return true;
    }

    /**
     * Stores and shows a message the user sent to the group, if it was sent (packet id not
     * empty).
     */
    private boolean storeSent(String groupId, String content, String packetId, int messageType) {
        if (packetId == null || packetId.isEmpty()) {
            return false;
        }
        store(new ChatMessage(settingsStore.getUsername(), groupId, content, packetId, messageType));
        ChatView view = messageListener;
        if (view != null && view.isMuted(groupId)) {
            view.showHistory(history(groupId), null);
        }
        notifyRoomsChanged();
        return true;
    }

    // ------------------------------------------------------------------ MessagingListener

    /**
     * Logged in: drop group messages that were stored without an id, send the undelivered
     * texts again, and refresh the room list.
     */
    @Override
    public void onLoggedIn() {
        sessionReady = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                MessageDatabaseHelper db = database;
                if (db == null) {
                    return;
                }
                db.removeOrphanGroupMessages();
                for (ChatMessage message : db.getUndeliveredMessages()) {
                    // A group system message would go out again as plain text, so only texts are
                    // resent.
                    if (message.isCallEvent()) {
                        continue;
                    }
                    if (message.isGroupMessage()) {
                        resendMessage(message.getAddress(), message);
                    } else {
                        resendMessage(message);
                    }
                }
                ContactsCallback callback = contactsCallback;
                if (callback != null && callback.isLoaded()) {
                    callback.onContactsLoaded(getRooms());
                }
            }
        });
    }

    /**
     * A room was joined after an invitation.
     */
    @Override
    public void onRoomJoined() {
        notifyRoomsChanged();
    }

    /**
     * Nothing to prepare: the group message itself follows through onGroupMessage or a system message
     * callback.
     */
    @Override
    public void onGroupMessageArriving() {
    }

    /**
     * An incoming one-to-one text: stored (as seen when its room is open), shown in the open
     * room or notified, and the room list refreshed.
     */
    @Override
    public void onDirectMessage(String from, String message, long timeStamp) {
        ChatView view = chatView;
        boolean open = view != null && view.isMuted(from);
        ChatMessage chatMessage = new ChatMessage(null, from, "", message, timeStamp, open, false, 0);
        store(chatMessage);
        if (open) {
            view.showHistory(history(from), null);
        } else {
            cache.notifyMessage(chatMessage);
        }
        notifyRoomsChanged();
    }

    @Override
    public void onGroupMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp) {
        receiveGroupMessage(stanzaId, roomJid, nick, message, timeStamp, 2);
    }

    @Override
    public void onMemberLeftMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp) {
        receiveGroupMessage(stanzaId, roomJid, nick, message, timeStamp, 3);
    }

    @Override
    public void onMembersJoinedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp) {
        receiveGroupMessage(stanzaId, roomJid, nick, message, timeStamp, 4);
    }

    @Override
    public void onMemberKickedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp) {
        receiveGroupMessage(stanzaId, roomJid, nick, message, timeStamp, 5);
    }

    @Override
    public void onSubjectChangedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp) {
        receiveGroupMessage(stanzaId, roomJid, nick, message, timeStamp, 6);
    }

    /**
     * An incoming group message: stored (as seen when the group chat is open), shown there or
     * notified, and the room list refreshed.
     */
    private void receiveGroupMessage(String stanzaId, String roomJid, String nick, String text,
                                     long timeStamp, int messageType) {
        ChatView view = messageListener;
        boolean open = view != null && view.isMuted(roomJid);
        ChatMessage chatMessage = new ChatMessage(stanzaId, roomJid, nick, text, timeStamp, open, true, messageType);
        store(chatMessage);
        if (open) {
            view.showHistory(history(roomJid), null);
        } else {
            cache.notifyMessage(chatMessage);
        }
        notifyRoomsChanged();
    }

    /**
     * A delivery receipt: the message is marked delivered, and the screen showing it flashes its
     * time.
     */
    @Override
    public void onReceipt(String user, String receiptId) {
        long now = System.currentTimeMillis();
        MessageDatabaseHelper db = database;
        if (db != null) {
            db.markDelivered(receiptId, now);
        }
        String conversationId = cache.markDelivered(receiptId, now);
        if (conversationId != null) {
            ChatView view = viewFor(conversationId);
            if (view != null) {
                view.showHistory(history(conversationId), receiptId);
            }
            CallGate gate = callGate;
            if (gate != null && gate.isCallAllowed(conversationId)) {
                gate.onDataChanged();
            }
        }
    }

    /**
     * The room's subject changed.
     */
    @Override
    public void onSubjectChanged(String roomJid, String subject) {
        ChatView view = messageListener;
        if (view != null) {
            view.showMessage(roomJid, subject);
        }
        view = chatView;
        if (view != null) {
            view.showMessage(roomJid, subject);
        }
        notifyRoomsChanged();
    }

    /**
     * Someone started typing in the room.
     */
    @Override
    public void onGroupTypingStarted(String roomJid, String nick) {
        TypingListener listener = typingListener;
        if (listener != null && listener.isLoaded()) {
            listener.onTypingAdded(roomJid, nick);
        }
        String displayName = displayName(nick);
        ChatView view = messageListener;
        if (view != null) {
            view.showMessageFrom(roomJid, nick, displayName);
        }
        view = chatView;
        if (view != null) {
            view.showMessageFrom(roomJid, nick, displayName);
        }
    }

    /**
     * Someone stopped typing in the room.
     */
    @Override
    public void onGroupTypingStopped(String roomJid, String nick) {
        TypingListener listener = typingListener;
        if (listener != null && listener.isLoaded()) {
            listener.onTypingRemoved(roomJid, nick);
        }
        ChatView view = messageListener;
        if (view != null) {
            view.showNotice(roomJid, nick);
        }
        view = chatView;
        if (view != null) {
            view.showNotice(roomJid, nick);
        }
    }

    /**
     * The room's membership changed.
     */
    @Override
    public void onMembersChanged(String roomJid) {
        ChatView view = messageListener;
        if (view != null) {
            view.showError(roomJid);
        }
        view = chatView;
        if (view != null) {
            view.showError(roomJid);
        }
    }

    /**
     * The peer of a one-to-one chat started typing; the open room shows it through
     * clearMessages.
     */
    @Override
    public void onTypingStarted(String from) {
        TypingListener listener = typingListener;
        if (listener != null && listener.isLoaded()) {
            listener.onTypingAdded(null, from);
        }
        ChatView view = chatView;
        if (view != null && view.isMuted(from)) {
            view.clearMessages();
        }
    }

    /**
     * The peer of a one-to-one chat stopped typing; the open room shows it through
     * scrollToLatest.
     */
    @Override
    public void onTypingStopped(String from) {
        TypingListener listener = typingListener;
        if (listener != null && listener.isLoaded()) {
            listener.onTypingRemoved(null, from);
        }
        ChatView view = chatView;
        if (view != null && view.isMuted(from)) {
            view.scrollToLatest();
        }
    }

    @Override
    public boolean isGroupMessageStored(String stanzaId) {
        MessageDatabaseHelper db = database;
        return db != null && db.isGroupMessageStored(stanzaId);
    }

    /**
     * The contact's display name, or null for a user who is not a contact.
     */
    private String displayName(String user) {
        try {
            return contactManager.getContact(user).getDisplayName();
        } catch (ContactManagerException e) {
            return null;
        }
    }
}
