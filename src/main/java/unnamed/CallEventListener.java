package unnamed;

/**
 * The connection listener of MessagingFacade. Each method is reached from one ChatEventListener
 * method (see MessagingFacade), so the event is the one that method names in its javadoc here.
 */
public interface CallEventListener
{
    /**
     * The XMPP login finished and the roster and chat managers exist.
     */
    void onClose();

    /**
     * A room was joined after an invitation.
     */
    void onStart();

    /**
     * A group message with a body is about to be processed.
     */
    void onStop();

    /**
     * A decrypted one-to-one text arrived.
     */
    void onCall(String from, String message, long timeStamp);

    /**
     * A plain group text: stanza id, room JID, sender nick, text, time.
     */
    void onSend(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 3 (a user left).
     */
    void onReceive(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 4 (users joined).
     */
    void onRetry(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 5 (a user was kicked).
     */
    void onNotify(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 6 (subject changed).
     */
    void onSendFailed(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A delivery receipt from the user for the given stanza id.
     */
    void onPresence(String user, String receiptId);

    /**
     * The subject of the room changed.
     */
    void onUpdate(String roomJid, String subject);

    /**
     * The nick started typing in the room.
     */
    void onAdd(String roomJid, String nick);

    /**
     * The nick stopped typing in the room.
     */
    void onSubscribe(String roomJid, String nick);

    /**
     * The membership of the room changed.
     */
    void onMessage(String roomJid);

    /**
     * The user started typing in a one-to-one chat.
     */
    void onRemove(String from);

    /**
     * The user stopped typing in a one-to-one chat.
     */
    void onAck(String from);

    /**
     * True when the group message with this stanza id is already stored.
     */
    boolean isActive(String stanzaId);
}
