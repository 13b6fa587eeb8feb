/*
 * Handles one-to-one XMPP chat stanzas. A JSON body is routed by its keys to a peer-key update
 * followed by delivery, to the post-quantum initiator or responder exchange, or straight to
 * decryption and delivery. A stanza without a body becomes a typing event. processMessage drops
 * everything unless the listener, the session manager and the chat manager are set and the session
 * is authenticated. The sender's name, with the domain stripped, picks the decrypter buffer.
 * deliverMessage decrypts, URL-decodes and age-checks the text before it reaches the
 * ChatEventListener.
 */
package com.mivetor.anchor.messagingPresence;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatEventListener;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.StateListener;

class ChatMessageProcessor implements ChatMessageListener, ChatStateListener {

	private final String logTag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	private ChatEventListener messageListener = null;
	private XmppManager sessionManager = null;
	private XMPPChatManager chatManager = null;
	private StateListener typingListener = null;

	public ChatMessageProcessor(ChatEventListener messageListener, XmppManager sessionManager2,
								XMPPChatManager chatManager, StateListener typingListener2) {

		this.messageListener = messageListener;
		this.sessionManager = sessionManager2;
		this.chatManager = chatManager;
		this.typingListener = typingListener2;

	}

	/**
	 * Set the typing listener that will process chat state changes
	 */
	public void setTypingListener(StateListener typingListener) {

		this.typingListener = typingListener;

	}

	/**
	 * Tells the typing listener whether the peer is composing.
	 */
	@Override
	public void stateChanged(Chat chat, ChatState state) {

		if ( typingListener != null ) {
			// Any state other than composing (active, paused, inactive, gone) is reported as not
			// typing.
			boolean isTyping = ChatState.composing.equals(state);
			typingListener.onStateChanged(isTyping);
		}

	}


	@Override
	public void processMessage(Chat chat, Message message) {


		// If no message listener or no or wrong session manager do not process messages
		if ( messageListener == null || sessionManager == null || chatManager == null ||
				!sessionManager.isAuthenticated()) {
			return;
		}

		// Only stanzas of type chat are handled; groupchat, normal and error stanzas fall through
		// with no effect.
		if ( message.getType() == Message.Type.chat ) {

			String from = chat.getParticipant();
			from = XMPPChatManager.stripDomain(from);

			// The decrypter is looked up once and shared by the MIKEY path and the plain delivery
			// path.
			ByteBuffer decrypter = chatManager.getDecrypter(from);

			JSONObject jobj;

			if ( message.getBody() != null ) {

				try {
					jobj = new JSONObject(message.getBody());
				}
				catch ( JSONException e ) {
					// A body that is not valid JSON is dropped after this debug log, so no
					// listener ever sees it.
					logger.debug(logTag, "Received message is not in the right format... ignoring" +
							" it");
					return;
				}

				// The MIKEY check comes first, so a body that carries both mikeyMessage and
				// PostQuantum takes this branch. The peer key is updated with the same decrypter
				// buffer before the accompanying text is delivered.
				if ( hasMikeyMessage(jobj) ) {

					String mikeyBase64 = getMikeyMessage(jobj);

					chatManager.updatePeerKey(from, mikeyBase64, decrypter);

					deliverMessage(message, from, decrypter, jobj);

				}
				else if ( hasInitiatorKey(jobj) ) {

					// The has-checks above guarantee PostQuantum holds this key. The bytes are the
					// key string encoded with the platform default charset.
					byte[] bytes = getInitiatorKeyBytes(jobj);

					chatManager.sendInitiatorExchange(bytes, from);
				}
				else if ( hasResponderKey(jobj) ) {

					byte[] bytes = getResponderKeyBytes(jobj);

					chatManager.sendResponderExchange(bytes, from);

				}
				else {
					deliverMessage(message, from, decrypter, jobj);
				}
			}
			else if ( message.getExtensions() != null && message.getExtensions().size() > 0 &&
					message.getBodies().isEmpty()) {

				// chat state notification without a body
				if ( message.getExtensions().get(0) instanceof ChatStateExtension ) {

					ChatStateExtension chatStateExtension =
							(ChatStateExtension)message.getExtensions().get(0);

					// Chat states other than composing and inactive are ignored.
					if ( chatStateExtension.getChatState().equals(ChatState.composing) ) {
						messageListener.onTypingStarted(from);
					}
					else if ( chatStateExtension.getChatState().equals(ChatState.inactive) ) {
						messageListener.onTypingStopped(from);
					}

				}
			}
		}
	}

	private boolean hasResponderKey(JSONObject jobj) {

		// If PostQuantum is present but is not a JSON object, getJSONObject throws. The stack
		// trace is printed and the result is false.
		if ( jobj.has("PostQuantum") ) {
			JSONObject postQuantum = null;
			try {
				postQuantum = jobj.getJSONObject("PostQuantum");
				return postQuantum.has("ResponderKey");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	private boolean hasMikeyMessage(JSONObject jobj) {

		return jobj.has("mikeyMessage");

	}

	private boolean hasInitiatorKey(JSONObject jobj) {

		if ( jobj.has("PostQuantum") ) {
			JSONObject postQuantum = null;
			try {
				postQuantum = jobj.getJSONObject("PostQuantum");
				return postQuantum.has("InitiatorKey");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	private void deliverMessage(Message message, String from, ByteBuffer decrypter, JSONObject jobj) {

		String encryptedText = getEncryptedText(jobj);

		String iv = getIv(jobj);

		DelayInformation inf = getDelayInformation(message);

		Date timestamp = null;

		if (inf != null) {
			timestamp = inf.getStamp();
		}

		// The bodies are stripped from the stanza once their JSON has been parsed. The text to
		// deliver comes only from jobj.
		for (Message.Body b : message.getBodies()) {
			message.removeBody(b);
		}

		// encryptedText or iv is null when its field was missing; the value is passed on as it is.
		String s = XMPPChatManager.DecryptMessage(decrypter, encryptedText, iv,
				32);

		s = urlDecode(s);

		// An empty or null plaintext ends delivery without notifying the listener.
		if (s == null || s.isEmpty()) return;

		long tick = System.currentTimeMillis();

		// Without delay information the arrival time is used. A delayed stanza whose stamp is more
		// than one calendar month old is dropped: checked on March 15, anything stamped before
		// February 15 is discarded.
		if (timestamp != null) {
			tick = timestamp.getTime();

			Calendar c = Calendar.getInstance();
			c.add(Calendar.MONTH, -1);
			if (tick < c.getTimeInMillis()) {
				return;
			}

		}

		messageListener.onDirectMessage(from, s, tick);
	}

	private String urlDecode(String s) {

		try {
			// Plus signs become spaces and %XX escapes are decoded as UTF-8. An invalid escape
			// raises IllegalArgumentException, which is not caught here.
			s = URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			s = null;
		}
		return s;

	}

	private String getIv(JSONObject jobj) {

		String iv = null;

		try {
			// A missing iv field leaves null after logging; the same pattern holds for
			// encryptedText and mikeyMessage below.
			iv = jobj.getString("iv");
		}
		catch (JSONException e) {
			logger.debug(logTag, "Received message does not contain IV field");
			e.printStackTrace();
		}

		return iv;

	}

	private String getEncryptedText(JSONObject jobj) {

		String encryptedText = null;

		try {
			encryptedText = jobj.getString("encryptedText");
		}
		catch (JSONException e) {

			logger.debug(logTag, "Received message does not contain encrypted text field");
			e.printStackTrace();
		}

		return encryptedText;

	}

	private String getMikeyMessage(JSONObject jobj) {

		String mikeyBase64 = null;
		try {
			mikeyBase64 = jobj.getString("mikeyMessage");
		}
		catch (JSONException e) {

			logger.debug(logTag, "Received message does not contain Mikey message field");
			e.printStackTrace();
		}

		return mikeyBase64;

	}

	private DelayInformation getDelayInformation(Message message) {

		try {

			// Looks up the XEP-0203 delay element. Any exception, including a failed cast, is
			// treated as no delay, so the message is timestamped on arrival.
			return (DelayInformation)message.getExtension("delay", "urn:xmpp:delay");

		}
		catch (Exception e) {
			return null;
		}

	}

	private byte[] getInitiatorKeyBytes(JSONObject jobj) {
		JSONObject postQuantum = null;
		byte[] bytes = null;

		try {
			// If PostQuantum is not a JSONObject, this cast throws ClassCastException, which the
			// JSONException handler does not catch.
			postQuantum = (JSONObject)jobj.get("PostQuantum");
			bytes = postQuantum.getString("InitiatorKey").getBytes();
		}
		catch (JSONException e) {
			logger.verboseWithThrowable("PostQuantum", "Error while extracting initiator key from JSON", e);
		}

		return bytes;

	}

	private byte[] getResponderKeyBytes(JSONObject jobj) {
		JSONObject postQuantum = null;
		byte[] bytes = null;

		try {
			postQuantum = (JSONObject)jobj.get("PostQuantum");
			bytes = postQuantum.getString("ResponderKey").getBytes();
		}
		catch (JSONException e) {
			logger.verboseWithThrowable("PostQuantum", "Error while extracting initiator key from JSON", e);
		}

		return bytes;

	}

}
