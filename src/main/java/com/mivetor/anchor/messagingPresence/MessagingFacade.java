package com.mivetor.anchor.messagingPresence;

import java.util.ArrayList;

import unnamed.BinaryStore;
import unnamed.CallControls;
import unnamed.MessagingListener;
import unnamed.ChatEventListener;
import unnamed.ChatMessage;
import unnamed.ConnectionCallback;
import unnamed.AndroidLogger;
import unnamed.FlagHolder;
import unnamed.Logger;
import unnamed.PresenceCallback;
import unnamed.PresenceListener;
import unnamed.PresenceTypes;
import unnamed.StateListener;

/**
 * Methods for SMACK operations.
 */
public class MessagingFacade implements PresenceTypes, ChatEventListener, ConnectionCallback,
		PresenceCallback, BinaryStore {

	private final String logTag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	private CallControls sessionListener = null;

	private XmppManager sessionManager = null;

	private XMPPChatManager chatManager = null;

	private RosterSyncManager rosterManager = null;

	private MessagingListener connectionListener = null;

	private PresenceListener presenceListener = null;

	private StateListener chatStateListener = null;

	private ArrayList<String> contactList = null;

	/**
	 * Shared by every send method. Any success resets it to 0, and a final failure leaves it as it
	 * is.
	 */
	private int retryCount = 0;

	private BinaryStore messageListener = null;

	public MessagingFacade() {

	}

	public synchronized void setConnectionListener(MessagingListener listener) {

		connectionListener = listener;

	}

	public void setMessageListener(BinaryStore messageListener) {

		this.messageListener = messageListener;

	}

	public synchronized void setPresenceListener(PresenceListener listener) {

		presenceListener = listener;

	}

	public synchronized void setStateListener(StateListener listener) {
		this.chatStateListener = listener;

		if ( chatManager != null ) {
			chatManager.setChatListener(listener);
		}
	}

	/**
	 * These four presence notices send nothing, and report nothing, when not authenticated.
	 */
	public void startTyping(String user) {

		// check connection status
		if ( sessionManager != null && sessionManager.isAuthenticated() && chatManager != null ) {
			chatManager.notifyComposing(user);
		}

	}

	public void keepTyping(String user) {

		// check connection status
		if ( sessionManager != null && sessionManager.isAuthenticated() && chatManager != null ) {
			chatManager.startTyping(user);
		}

	}

	public void stopTyping(String user) {
		// check connection status
		if ( sessionManager != null && sessionManager.isAuthenticated() && chatManager != null ) {
			chatManager.notifyInactive(user);
		}
	}

	public void clearTyping(String user) {
		// check connection status
		if ( sessionManager != null && sessionManager.isAuthenticated() && chatManager != null ) {
			chatManager.stopTyping(user);
		}
	}

	/**
	 * Connect to the server and log in
	 */
	public void connect(String username, String password, String presence) {

		sessionManager = new XmppManager(this);
		// The listener is read once here. A later setSessionListener does not reach this
		// XmppManager.
		sessionManager.setCallback(sessionListener);
		sessionManager.login(username, password, presence);

	}

	/**
	 * Login performed. Time to initialize the Roster and Chat Manager
	 */
	@Override
	public void onAuthenticated() {

		// initialize runnable
		rosterManager = new RosterSyncManager(this, sessionManager);

		// initialize and update roster
		rosterManager.updateRoster(contactList);

		// Create a new chat manager
		chatManager = new XMPPChatManager(this, sessionManager, rosterManager, this);

		// setStateListener skips the chat manager while it is null, so a listener set earlier
		// is applied here.
		if ( this.chatStateListener != null ) {
			chatManager.setChatListener(chatStateListener);
		}

		// notify about callback
		if ( connectionListener != null ) {
			// The connection listener is told through onLoggedIn, after the roster and chat managers
			// exist.
			connectionListener.onLoggedIn();
		}

	}

	@Override
	public void onDisconnected() {

		if ( rosterManager != null ) {
			rosterManager.stopRosterUpdate();
		}

	}

	/**
	 * Sends a message to the server for relaying to user.
	 *
	 * @param to       recipient of the message
	 * @param text     the text to be sent
	 * @param forceNew if a new chat session has to be opened
	 * @return the chat manager's result, empty if nothing was sent
	 */
	public String sendMessage(String to, String text, boolean forceNew) {

		// check connection status
		String ret = "";

		// Null text throws NullPointerException. Empty text, or no authenticated session, returns
		// "" without sending.
		if ( !text.equals("") && sessionManager != null && chatManager != null &&
				sessionManager.isAuthenticated()) {

			ret = chatManager.sendEncryptedMessage(to, text, forceNew);
			if ( !ret.equals("") ) {
				retryCount = 0;
			}

			else {

				// Retries immediately by recursion. Starting from 0, the counts 0 to 3 each allow
				// one more try: 1 send plus 4 retries = 5 attempts. Once the counter exceeds 3, no
				// call retries until some send succeeds.
				if ( retryCount <= 3 ) {
					retryCount++;
					logger.info(logTag, "Attempting delivery again");
					ret = sendMessage(to, text, forceNew);
				}

			}
		}
		return ret;
	}

	/**
	 * Sends a message to the server for relaying to user.
	 * @param ret the message to be sent
	 * @return the chat manager's result, empty if nothing was sent
	 */
	public String sendObject(ChatMessage ret, boolean forceNew) {

		// check connection status
		String sent = "";

		if ( !ret.getContent().equals("") && sessionManager != null && chatManager != null &&
				sessionManager.isAuthenticated()) {

			sent = chatManager.sendMessage(ret, forceNew);
			if ( !sent.equals("") ) {
				retryCount = 0;
			}

			else {

				// Same retry rule as sendMessage, sharing the same counter.
				if ( retryCount <= 3 ) {
					retryCount++;
					logger.info(logTag, "Attempting delivery again");
					sent = sendObject(ret, forceNew);
				}

			}
		}
		return sent;
	}

	public String sendObjectMessage(String to, ChatMessage obj) {
		return sendObjectWithRetry(to, obj);
	}

	public String sendMessageDefault(String to, String text) {
		// Category 2 falls through to sendGroupMessage, as does any value other than 4 and 6.
		return sendTyped(to, text, 2);
	}

	public String sendSecureMessage(String to, String text) {
		return sendTyped(to, text, 6);
	}

	public String sendEncryptedMessage(String to, String text) {
		return sendTyped(to, text, 4);
	}

	private String sendTyped(String to, String text, int category) {

		String encrypted = "";

		if ( !text.equals("") && sessionManager != null && chatManager != null &&
				sessionManager.isAuthenticated()) {


			// 6 sends a retraction and 4 sends an edit.
			if ( category == 6 ) {
				encrypted = chatManager.sendGroupRetraction(to,text);
			}
			else if ( category == 4 ) {
				encrypted = chatManager.sendGroupEdit(to,text);
			}
			else {
				encrypted = chatManager.sendGroupMessage(to,text);
			}

			if ( !encrypted.equals("") ) {
				retryCount = 0;
			}

			else {

				if ( retryCount <= 3 ) {
					retryCount++;
					logger.info(logTag, "Attempting delivery again");
					// A retry keeps the original category.
					encrypted = sendTyped(to, text, category);
				}

			}
		}
		return encrypted;
	}

	private String sendObjectWithRetry(String to, ChatMessage obj) {

		// check connection status
		String ret = "";

		// Null content throws NullPointerException. Empty content returns "".
		if ( !obj.getContent().equals("") && sessionManager != null && chatManager != null &&
				sessionManager.isAuthenticated()) {

			ret = chatManager.relayGroupMessage(to, obj);
			if ( !ret.equals("") ) {
				retryCount = 0;
			}

			else {

				if ( retryCount <= 3 ) {
					retryCount++;
					logger.info(logTag, "Attempting delivery again");
					ret = sendObjectWithRetry(to, obj);
				}

			}
		}
		return ret;
	}

	public FlagHolder sendToRecipients(String name, ArrayList<String> addresses, String subject) {

		if ( sessionManager != null && chatManager != null && sessionManager.isAuthenticated() ) {

			return chatManager.createRoom(name, addresses, subject);

		}
		else {
			// Returned unchanged when there is no authenticated session.
			return new FlagHolder(false, 1);
		}

	}

	public boolean canSend(String room, String query) {

		return sessionManager != null && chatManager != null && sessionManager.isAuthenticated()
				&& chatManager.changeRoomSubject(room, query);

	}

	public String queryRecipients(String room, ArrayList<String> addresses) {

		if ( sessionManager != null && chatManager != null && sessionManager.isAuthenticated() ) {

			return chatManager.leaveRoom(room, addresses);

		}

		// Returns null rather than "" when not authenticated, unlike the send methods.
		return null;
	}

	/**
	 * Kicks the member from the group: the id of the kick notice sent to the room, "" when none
	 * was sent, or null when the member was not kicked or there is no authenticated session.
	 */
	public String kickMember(String room, String member) {

		if ( sessionManager != null && chatManager != null && sessionManager.isAuthenticated() ) {

			return chatManager.kickMember(room, member);

		}

		return null;
	}

	public String sendGroupMessageToRecipients(String room, String text) {

		if ( sessionManager != null && chatManager != null && sessionManager.isAuthenticated() ) {

			return chatManager.sendGroupMessageToMembers(room, text, null);

		}

		return null;
	}

	/**
	 * Sends the initiator key to the given user.
	 */
	public void sendBytes(String to, byte[] message) {

		// Requires connect() and onAuthenticated() to have run. sessionManager and chatManager are not
		// null-checked here or in the next three methods.
		if ( this.sessionManager.isAuthenticated() ) {

			chatManager.sendInitiatorKey(to, message);

		}

	}

	/**
	 * Method to send the second part of the key exchange.
	 */
	public void sendResponderBytes(String to, byte[] message) {

		if ( this.sessionManager.isAuthenticated() ) {

			chatManager.sendResponderKey(to, message);

		}

	}

	/**
	 * Method that updates the decrypter key
	 */
	public void forwardBytes(byte[] message, String to) {

		chatManager.setDecrypterKey(message, to);

	}

	/**
	 * Method that updates the encrypter key
	 */
	public void forwardEncryptedBytes(byte[] message, String to) {

		chatManager.setEncrypterKey(message, to);

	}

	/**
	 * Invites the given members to the group.
	 */
	public boolean canSendToList(String group, ArrayList<String> body) {

		return sessionManager != null && chatManager != null && sessionManager.isAuthenticated()
				&& chatManager.inviteMembers(group, body);
	}

	/**
	 * Stop the current session
	 */
	public void stopSession() {

		// The roster update is stopped before disconnecting. The managers are kept until
		// release().
		if ( rosterManager != null && rosterManager.isUpdateResumed() ) {
			rosterManager.stopRosterUpdate();
		}

		if ( sessionManager != null ) {
			sessionManager.disconnect();
		}

	}

	public void disconnect() {
		stopSession();
	}

	/**
	 * Release the resources acquired by the session manager.
	 */
	public void release() {

		// After this, the send methods return "" and the methods without null checks throw
		// NullPointerException.
		if ( sessionManager != null ) {
			sessionManager.close();
		}

		if ( chatManager != null ) {
			chatManager.close();
		}
		sessionManager = null;
		chatManager = null;
		rosterManager = null;
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onDirectMessage(String from, String message, long timeStamp) {
		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onDirectMessage(from, message, timeStamp);
		}
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onGroupMessage(String stanzaId, String roomJid, String nick, String message,
								long timeStamp) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onGroupMessage(stanzaId, roomJid, nick, message, timeStamp);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onMemberLeftMessage(String stanzaId, String roomJid, String nick,
								   String message, long timeStamp) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onMemberLeftMessage(stanzaId, roomJid, nick, message, timeStamp);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onMembersJoinedMessage(String stanzaId, String roomJid, String nick,
							  String message, long timeStamp) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onMembersJoinedMessage(stanzaId, roomJid, nick, message, timeStamp);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onMemberKickedMessage(String stanzaId, String roomJid, String nick,
								String message, long timeStamp) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onMemberKickedMessage(stanzaId, roomJid, nick, message, timeStamp);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onSubjectChangedMessage(String stanzaId, String roomJid, String nick,
						  String message, long timeStamp) {
		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onSubjectChangedMessage(stanzaId, roomJid, nick, message, timeStamp);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onReceipt(String user, String receiptId) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onReceipt(user, receiptId);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onSubjectChanged(String roomJid, String subject) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onSubjectChanged(roomJid, subject);
		}
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onMembersChanged(String roomJid) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onMembersChanged(roomJid);
		}
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onGroupTypingStarted(String roomJid, String nick) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onGroupTypingStarted(roomJid, nick);
		}
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onGroupTypingStopped(String roomJid, String nick) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onGroupTypingStopped(roomJid, nick);
		}
	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onTypingStarted(String from) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onTypingStarted(from);
		}

	}

	/**
	 * Pass over triggered method to session listener
	 */
	@Override
	public void onTypingStopped(String from) {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onTypingStopped(from);
		}

	}

	@Override
	public void onRoomJoined() {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onRoomJoined();
		}

	}

	@Override
	public boolean isGroupMessageStored(String stanzaId) {

		// only do this if a proper callback is set
		return connectionListener != null && connectionListener.isGroupMessageStored(stanzaId);

	}

	@Override
	public void onGroupMessageArriving() {

		// only do this if a proper callback is set
		if ( connectionListener != null ) {
			connectionListener.onGroupMessageArriving();
		}

	}

	public synchronized void setContactList(ArrayList<String> contactList) {

		this.contactList = contactList;

	}

	@Override
	public void onPresenceUpdate(String contact, String newPresence) {

		Status status;
		// Matching is case-sensitive and unknown strings map to UNDEFINED. A null string throws
		// NullPointerException.
		switch (newPresence) {
			case "ONLINE":
				status = Status.ONLINE;
				break;
			case "OFFLINE":
				status = Status.OFFLINE;
				break;
			case "NOT_IN_LIST":
				status = Status.NOT_IN_LIST;
				break;
			default:
				status = Status.UNDEFINED;
		}
		if ( presenceListener != null ) {
			presenceListener.onPresenceChanged(contact, status);
		}
	}

	public static char[] assembleChars() {

		// The value depends on every fragment and on each reverse or replace step. Changing any
		// one piece changes the whole result. Each call returns a new array.
		return
				(new StringBuilder("bggg2NsDS6XKrzi1").reverse().toString() +
						String.valueOf("4XhRt4mc+FFT7rKOP".toCharArray()) +
						String.valueOf("JgI2Ff/w".toCharArray()) +
						new StringBuilder("i4UxaXW5woiruDRXrd8").replace(1, 5, "ZJAD").toString() +
						new StringBuilder("==Auh5fXAlWQkZhoMfKQ4f").reverse().toString())
								.toCharArray();

	}

	public void sendPresence() {

		if ( isConnected2() && rosterManager != null ) {
			rosterManager.reportAllPresence();
		}

	}

	private boolean isConnected2() {

		// Checks the transport connection, not login, so sendPresence does not require
		// authentication.
		return sessionManager != null && sessionManager.getConnection().isConnected();

	}

	public void setSessionListener(CallControls listener) {

		sessionListener = listener;

	}

	public boolean isInRoster(String user, String domain) {
		// Example: "user" and "host" are looked up as "user@host".
		user = user + "@" + domain;
		return rosterManager != null && rosterManager.containsUser(user);
	}

	public void updateRoster(ArrayList<String> contacts) {

		if ( rosterManager != null ) {
			rosterManager.updateRoster(contacts);
		}

	}

	public void requestPresence(String address) {

		if ( chatManager != null ) {
			chatManager.notifyRoomComposing(address);
		}

	}

	public void acceptPresence(String address) {

		if ( chatManager != null ) {
			chatManager.notifyRoomInactive(address);
		}

	}

	public boolean isOnline(String jid) {

		// Answers from the chat manager's encrypter table, not presence data. Throws
		// NullPointerException before onAuthenticated.
		return chatManager.hasEncrypter(jid);

	}

	@Override
	public void saveBytes(final byte[] nalUnit, String id) {

		// Requires setMessageListener first, otherwise this throws NullPointerException.
		messageListener.saveBytes(nalUnit, id);

	}

	@Override
	public void appendBytes(final byte[] nalUnit, String id) {

		messageListener.appendBytes(nalUnit, id);

	}

}
