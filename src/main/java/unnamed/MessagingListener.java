package unnamed;

/**
 * The connection listener of MessagingFacade. Each method is reached from the ChatEventListener
 * method of the same name (see MessagingFacade); onLoggedIn from the facade's log-in.
 */
public interface MessagingListener
{
    /**
     * The XMPP login finished and the roster and chat managers exist.
     */
    void onLoggedIn();

    /**
     * A room was joined after an invitation.
     */
    void onRoomJoined();

    /**
     * A group message with a body is about to be processed.
     */
    void onGroupMessageArriving();

    /**
     * A decrypted one-to-one text arrived.
     */
    void onDirectMessage(String from, String message, long timeStamp);

    /**
     * A plain group text: stanza id, room JID, sender nick, text, time.
     */
    void onGroupMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 3 (a user left).
     */
    void onMemberLeftMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 4 (users joined).
     */
    void onMembersJoinedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 5 (a user was kicked).
     */
    void onMemberKickedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 6 (subject changed).
     */
    void onSubjectChangedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A delivery receipt from the user for the given stanza id.
     */
    void onReceipt(String user, String receiptId);

    /**
     * The subject of the room changed.
     */
    void onSubjectChanged(String roomJid, String subject);

    /**
     * The nick started typing in the room.
     */
    void onGroupTypingStarted(String roomJid, String nick);

    /**
     * The nick stopped typing in the room.
     */
    void onGroupTypingStopped(String roomJid, String nick);

    /**
     * The membership of the room changed.
     */
    void onMembersChanged(String roomJid);

    /**
     * The user started typing in a one-to-one chat.
     */
    void onTypingStarted(String from);

    /**
     * The user stopped typing in a one-to-one chat.
     */
    void onTypingStopped(String from);

    /**
     * True when the group message with this stanza id is already stored.
     */
    boolean isGroupMessageStored(String stanzaId);
}
