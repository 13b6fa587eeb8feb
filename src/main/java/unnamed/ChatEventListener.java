package unnamed;

/**
 * Receives what XMPPChatManager and ChatMessageProcessor take off the XMPP connection.
 * MessagingFacade implements it and passes every event on to its MessagingListener.
 */
public interface ChatEventListener
{
    /**
     * A decrypted one-to-one text arrived from the user (name without domain).
     */
    void onDirectMessage(String from, String message, long timeStamp);

    /**
     * A plain group text: stanza id, room JID, sender nick, decrypted text, time.
     */
    void onGroupMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 3 (a user left), same arguments as onGroupMessage.
     */
    void onMemberLeftMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 4 (users joined), same arguments as onGroupMessage.
     */
    void onMembersJoinedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 5 (a user was kicked), same arguments as onGroupMessage.
     */
    void onMemberKickedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A group system message of type 6 (subject changed), same arguments as onGroupMessage.
     */
    void onSubjectChangedMessage(String stanzaId, String roomJid, String nick, String message, long timeStamp);

    /**
     * A delivery receipt from the user (name without domain) for the given stanza id.
     */
    void onReceipt(String user, String receiptId);

    /**
     * The subject of the room changed.
     */
    void onSubjectChanged(String roomJid, String subject);

    /**
     * The membership of the room changed (joined, kicked, left or invited).
     */
    void onMembersChanged(String roomJid);

    /**
     * The nick started typing in the room.
     */
    void onGroupTypingStarted(String roomJid, String nick);

    /**
     * The nick stopped typing in the room.
     */
    void onGroupTypingStopped(String roomJid, String nick);

    /**
     * The user (name without domain) started typing in a one-to-one chat.
     */
    void onTypingStarted(String from);

    /**
     * The user (name without domain) stopped typing in a one-to-one chat.
     */
    void onTypingStopped(String from);

    /**
     * A room was joined after an invitation.
     */
    void onRoomJoined();

    /**
     * A group message with a body is about to be processed.
     */
    void onGroupMessageArriving();

    /**
     * True when the group message with this stanza id is already stored.
     */
    boolean isGroupMessageStored(String stanzaId);
}
