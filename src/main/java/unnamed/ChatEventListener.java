package unnamed;

/**
 * Receives what XMPPChatManager and ChatMessageProcessor take off the XMPP connection. The names
 * do not always say what the event is; each javadoc gives the event as the callers raise it.
 * MessagingFacade implements it and passes every event on to its CallEventListener.
 */
public interface ChatEventListener
{
    /**
     * A decrypted one-to-one text arrived from the user (name without domain).
     */
    void onMessageSent(String from, String message, long timeStamp);

    /**
     * A plain group text: stanza id, room JID, sender nick, decrypted text, time.
     */
    void onMessageQueued(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 3 (a user left), same arguments as onMessageQueued.
     */
    void onMessageDelivered(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 4 (users joined), same arguments as onMessageQueued.
     */
    void onMessageRead(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 5 (a user was kicked), same arguments as onMessageQueued.
     */
    void onMessageFailed(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 6 (subject changed), same arguments as onMessageQueued.
     */
    void onHistory(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A delivery receipt from the user (name without domain) for the given stanza id.
     */
    void onInvite(String user, String receiptId);

    /**
     * The subject of the room changed.
     */
    void onKick(String roomJid, String subject);

    /**
     * The membership of the room changed (joined, kicked, left or invited).
     */
    void onTyping(String roomJid);

    /**
     * The nick started typing in the room.
     */
    void onRename(String roomJid, String nick);

    /**
     * The nick stopped typing in the room.
     */
    void onTopicChanged(String roomJid, String nick);

    /**
     * The user (name without domain) started typing in a one-to-one chat.
     */
    void onJoin(String from);

    /**
     * The user (name without domain) stopped typing in a one-to-one chat.
     */
    void onLeave(String from);

    /**
     * A room was joined after an invitation.
     */
    void onConnect();

    /**
     * A group message with a body is about to be processed.
     */
    void onDisconnect();

    /**
     * True when the group message with this stanza id is already stored.
     */
    boolean isMuted(String stanzaId);
}
