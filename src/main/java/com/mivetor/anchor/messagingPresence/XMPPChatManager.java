/*
 * Runs one-to-one and multi-user chats over a Smack XMPP connection. Outgoing text is URL-encoded
 * and then encrypted through native encrypter handles. Incoming room messages are decrypted
 * through per-sender decrypters, keyed from MIKEY messages that KeyManager creates or validates.
 * The constructor wires the chat, receipt, chat-state and invitation listeners, then tries to join
 * each room id the group registry returns. Room listeners keep GroupStore membership current and
 * clear that room's keys on every membership change, so the next group send builds fresh key
 * messages for the current members. The handle maps, lastPeerKeys and mikeyMessagesByRoom are
 * shared state, guarded in part by synchronized methods. After close the two handle maps are null.
 */
package com.mivetor.anchor.messagingPresence;

import android.os.Handler;
import android.os.Looper;

import com.mivetor.anchor.connection.APIs.exceptions.GroupOwnerCheckFailedException;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.KeyManager.WrapperType;
import com.mivetor.anchor.security.exception.MikeySakkeException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackupManager;
import unnamed.ComponentHolder;
import unnamed.StateListener;
import unnamed.ChatEventListener;
import unnamed.BinaryStore;
import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.GroupStore;
import unnamed.SettingsStore;
import unnamed.FlagHolder;
import unnamed.ChatMessage;

public class XMPPChatManager {
	private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();
    
    // Random number generator
    private SecureRandom random;

    // Session reference
    private XmppManager session = null;

    // Contacts list
    private RosterSyncManager contacts = null;

    // The message handler
    private ChatMessageProcessor chatHandler = null;
    
    // The typing status listener
    private StateListener chatListener = null;
    
    // The chat listener
    private ChatEventListener listener;

    // Chat manager for conversations
    private ChatManager chatManager = null;
    
    // Multi User Chat Manager for chat room
    private MultiUserChatManager mucManager = null;
    
    // Active chats
    private HashMap<String, Chat> chatsByJid;
    
    // Text message decrypters
    private HashMap<String, ByteBuffer> decrypters;
	
    // Text message encrypters
    private HashMap<String, ByteBuffer> encrypters;
    
    // Keys of users in chat
    private HashMap<String, String> mikeyKeys;
    /**
     * Last MIKEY message applied per peer. One-to-one peers are keyed by jid (updatePeerKey), and
     * room senders by "nick_roomJid" (getPeerDecrypter). A repeated message skips validation.
     */
    private HashMap<String, String> lastPeerKeys;
    /**
     * Maps a room id to the MIKEY messages made for each member's identity. An entry here means
     * the room key already exists. clearGroupKeys removes the entry, so the next send creates new
     * messages.
     */
    private HashMap<String, HashMap<String, String>> mikeyMessagesByRoom;
    
    // Key manager reference
    KeyManager keyManager;
    /**
     * Gets raw key-exchange bytes: initiator data through saveBytes, responder data through
     * appendBytes. Nothing here sends them over XMPP.
     */
    private BinaryStore keyExchangeSender;
    
    // Reference to chat room layer
	GroupStore roomStore;

	// Handler for delayed room re-join timer
 	private Handler handler = new Handler(Looper.getMainLooper());

 	// Record of pending timed join actions
 	private HashMap<String, Runnable> pendingRejoins = new HashMap<String, Runnable>();

 	// Reference to room registry on server
 	BackupManager groupRegistry;
 	
 	// Settings store
 	SettingsStore account;
    
    public XMPPChatManager(ChatEventListener listener, XmppManager session, RosterSyncManager roster, BinaryStore store) {
    	// Runs first. account, roomStore, groupRegistry and keyManager are never assigned in this
    	// class, and setupRoomsAndInvitations reads account and groupRegistry before the
    	// constructor returns.
    	ComponentHolder.INSTANCE.getComponent().inject(this);
    	
		this.listener = listener;
        this.session = session;
        this.contacts = roster;
        this.keyExchangeSender = store;
        this.random = new SecureRandom();
        
        chatManager = ChatManager.getInstanceFor(session.getConnection());
		
		mucManager = MultiUserChatManager.getInstanceFor(session.getConnection());
		
		chatsByJid = new HashMap<String,Chat>();
		
		// chatListener is still null at this point. setChatListener later hands the real listener
		// to chatHandler through setTypingListener.
		chatHandler = new ChatMessageProcessor(listener, session, this, chatListener);
		
		decrypters = new HashMap<>();
		encrypters = new HashMap<>();
		lastPeerKeys = new HashMap<>();
		mikeyKeys = new HashMap<>();
		mikeyMessagesByRoom = new HashMap<>();
		
		handler.removeCallbacksAndMessages(null);
		pendingRejoins.clear();
		
		// Started before any chat exists, so every chat gets the chat state interceptor that
		// reports the peer's states to ChatMessageProcessor.stateChanged.
		ChatStateManager.getInstance(session.getConnection());
		
		registerChatListener();
		
		registerReceiptListener(listener);
		
		// Runs last because joining rooms registers listeners that may decrypt history straight
		// away. That needs chatHandler, the key maps and the other listeners to exist already.
		setupRoomsAndInvitations();
    }

	/**
	 * Auto receipt mode "always" makes the manager answer every receipt request. Receipts we
	 * receive are reported with the sender's local part only.
	 */
	private void registerReceiptListener(final ChatEventListener listener) {
		DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(session.getConnection());
		deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
		deliveryReceiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
			@Override
			public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
				// stripDomain keeps the text before the first '@', so "alice@host/res" becomes
				// "alice". A jid with no '@' would throw StringIndexOutOfBoundsException.
				String shortId = stripDomain(fromJid);
				listener.onReceipt(shortId, receiptId);
			}
		});
	}

	/**
	 * Only remote-created chats are handled here. Locally created chats come from createChat2,
	 * which stores them and attaches chatHandler itself.
	 */
	private void registerChatListener() {
		ChatManagerListener listener = new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean locallyCreated) {
				if (!locallyCreated) {
					// Track chats started by others, under the same user@domain key as local chats
					String userJid = stripDomain(chat.getParticipant()) + "@" + account.getXmppDomain();
					// An already tracked chat is kept in the map. The new chat still gets
					// chatHandler below, so messages on either chat object are processed.
					if (!chatsByJid.containsKey(userJid))
						chatsByJid.put(userJid, chat);
					chat.addMessageListener(chatHandler);
				}
			}
		};
		chatManager.addChatListener(listener);
	}

	/**
	 * Attaches message, own-status, participant-status, subject and presence listeners to one
	 * room. Call it before joining, so history sent on join is seen.
	 */
	private void registerRoomListeners(final MultiUserChat chat) {
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Message message) {
		        // Ignore messages sent by ourselves
	            String nick = message.getFrom().substring(message.getFrom().indexOf("/") + 1, message.getFrom().length());
	            String own = account.getUsername();
	        	
	        	if (!nick.equals(own)) {
		            // Chat-state branch: the message must be groupchat type, have no body, and
		            // carry a ChatStateExtension as its first extension. Only composing and
		            // inactive are forwarded. Other states are ignored.
		            if (message.getType() == Message.Type.groupchat &&
		            		message.getExtensions().size() > 0 &&
		            		message.getBodies().isEmpty() &&
		            		message.getExtensions().get(0) instanceof ChatStateExtension &&
		            		listener != null) {
		            	ChatStateExtension chatState = (ChatStateExtension) message.getExtensions().get(0);
		                String roomJid = message.getFrom().substring(0, message.getFrom().indexOf("/"));
		                if (chatState.getChatState().equals(ChatState.composing)) {
		                	listener.onGroupTypingStarted(roomJid, nick);
		                } else if (chatState.getChatState().equals(ChatState.inactive)) {
		                 	listener.onGroupTypingStopped(roomJid, nick);
		                }
		            }
		            
		            // This check is separate from the chat-state branch above, so a state message
		            // that also carries a body is processed here too.
		            if (listener != null && session != null && chatManager != null && session.isAuthenticated() && message.getType() == Message.Type.groupchat && message.getBody() != null) {
		            	// Fires before the duplicate checks, so it fires for duplicates as well.
		            	listener.onGroupMessageArriving();
		                String roomJid = chat.getRoom();
		                List<String> messages = roomStore.getLastMessages(roomJid);
		                // Skips a stanza whose id is already in the room's recent-id list.
		                if (messages == null || messages.size() <= 0 || !messages.contains(message.getStanzaId())) {
		                	// The listener's store is consulted only when the recent list is
		                	// non-empty and lacks the id. With a null or empty list, the
		                	// short-circuit processes the message without asking the listener.
		                	if (messages == null || messages.size() <= 0 || !listener.isGroupMessageStored(message.getStanzaId())) {
		                		String encryptedBody = null;
		                		String iv = null;
		                		String mikeyMessage = null;
		                		Integer messageType = null;
		                		DelayInformation delay = null;
		                		try {
			                		// The body must be JSON with a mikeyMessages object holding an
			                		// entry under our username, plus an iv. Any missing key throws
			                		// JSONException, and the message is logged and dropped.
			                		JSONObject object = new JSONObject(message.getBody());
			                		JSONObject mikeyObject = object.getJSONObject("mikeyMessages");
			                		mikeyMessage = mikeyObject.getString(own);
			                    	if (object.has("encryptedBody")) {
			                    		encryptedBody = object.getString("encryptedBody");
			                    	} else {
			                    		// Fall-back to the plain text message format
			                    		encryptedBody = object.getString("encryptedText");
			                    	}
			                    	iv = object.getString("iv");
			                		// Typed senders write messageType as a quoted string. org.json
			                		// getInt coerces a numeric string such as "3" to 3.
			                		if (object.has("messageType")) {
			                			messageType = object.getInt("messageType");
			                		}
			                		
			                		try {
			                			// Any failure reading the delay extension is ignored. The
			                			// timestamp then stays null and the arrival time is used
			                			// instead.
			                			delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
			                		} catch (Exception e) {
			                		}
			                		
			                		Date timestamp = null;
			                		if (delay != null) {
			                			timestamp = delay.getStamp();
			                		}
		                			
				                    // Validates and applies the sender's MIKEY message when it
				                    // differs from the last one. A MikeySakkeException lands in
				                    // the generic catch below, and the message is dropped
				                    // silently.
				                    ByteBuffer decrypter = getPeerDecrypter(roomJid, nick, mikeyMessage);
				                    
				                    // After this loop the Message object carries no body. The
				                    // ciphertext was already copied out.
				                    for (Message.Body b : message.getBodies())
				                    	message.removeBody(b);
				                    
				                    // The iv field is used as salt, with 32 loops. This matches
				                    // the sender, which passes its random messageId and 32 to
				                    // EncryptMessage.
				                    String decryptedMessage = DecryptMessage(decrypter, encryptedBody, iv, 32);
				                    
				                    // Reverses the sender's urlEncode, so "+" turns back into a
				                    // space.
				                    decryptedMessage = urlDecode(decryptedMessage);
				                    
				                    if (decryptedMessage != null && !decryptedMessage.isEmpty()) {
				                    	long time = System.currentTimeMillis();
				                    	if (timestamp != null) {
				                    		time = timestamp.getTime();
				                    		
				                    		Calendar cal = Calendar.getInstance();
				                    		// The cutoff is one calendar month before now. A
				                    		// delayed message stamped 40 days ago returns here
				                    		// without being recorded or delivered.
				                    		cal.add(Calendar.MONTH, -1);
				                    		
				                    		if (time < cal.getTimeInMillis()) {
				                    			return;
				                    		}
				                    	}
				                    	
				                    	// The id is recorded only after decryption and the age
				                    	// check succeed. A message that failed stays eligible when
				                    	// it is seen again.
				                    	if (message.getStanzaId() != null) {
				                    		roomStore.addLastMessage(roomJid, message.getStanzaId());
				                    	}
				                    	
				                    	if (messageType != null) {
				                    		// The type numbers line up with the sender helpers: 3
				                    		// from sendGroupMessageToMembers, 4 from
				                    		// sendGroupEdit, 5 from sendGroupReaction and 6 from
				                    		// sendGroupRetraction. Any other value matches no case
				                    		// and is dropped.
				                    		switch (messageType) {
				                    		case 3:
				                    			listener.onMemberLeftMessage(message.getStanzaId(), roomJid, nick, decryptedMessage, time);
				                    			break;
				                    		case 4:
				                    			listener.onMembersJoinedMessage(message.getStanzaId(), roomJid, nick, decryptedMessage, time);
				                    			break;
				                    		case 5:
				                    			listener.onMemberKickedMessage(message.getStanzaId(), roomJid, nick, decryptedMessage, time);
				                    			break;
				                    		case 6:
				                    			listener.onSubjectChangedMessage(message.getStanzaId(), roomJid, nick, decryptedMessage, time);
				                    			break;
				                    		}
				                    	} else {
				                    		listener.onGroupMessage(message.getStanzaId(), roomJid, nick, decryptedMessage, time);
				                    	}
				                    }
		                		} catch (JSONException ex) {
		                			// Message was not in the right format.
		        		            logger.debug(logTag, "Received message is not in the right format... ignoring it");
		                		} catch (Exception ex2) {
		                		}
		                	}
		                }
		            }
	            }
			}
		});

		// Only kicked does work, and it concerns our own removal. The room leaves the store and
		// its keys are cleared before leave is tried. A failed leave is ignored, but the local
		// state is already gone.
		chat.addUserStatusListener(new UserStatusListener() {
			@Override
			public void kicked(String nick, String reason) {
				if (roomStore.containsGroup(chat.getRoom())) {
					roomStore.removeGroup(chat.getRoom());
				}
				clearGroupKeys(chat.getRoom());
					
				try {
					chat.leave();
				} catch (NotConnectedException e) {
				}
				
				listener.onMembersChanged(chat.getRoom());
			}

			@Override
			public void voiceGranted() {
			}

			@Override
			public void voiceRevoked() {
			}

			@Override
			public void banned(String arg0, String arg1) {
			}

			@Override
			public void membershipGranted() {
			}

			@Override
			public void membershipRevoked() {
			}

			@Override
			public void moderatorGranted() {
			}

			@Override
			public void moderatorRevoked() {
			}

			@Override
			public void ownershipGranted() {
			}

			@Override
			public void ownershipRevoked() {
			}

			@Override
			public void adminGranted() {
			}

			@Override
			public void adminRevoked() {
			}
		});
		
		chat.addParticipantStatusListener(new ParticipantStatusListener() {
			@Override
			public void banned(String participant, String actor, String reason) {
			}

			@Override
			public void joined(String nick) {
				// nick arrives as "room/nick" and is cut to the part after '/'. Nothing happens
				// when the stored list is null or already holds the nick.
				String roomJid = chat.getRoom();
				String shortNick = nick.substring(nick.indexOf("/") + 1, nick.length());
				ArrayList<String> members = roomStore.getMembers(roomJid);
				if (members != null && !members.contains(shortNick)) {
					members.add(shortNick);
					// Our own username is kept out of the stored member list, as in every member
					// update in this class.
					members.remove(account.getUsername());
					roomStore.setMembers(roomJid, members);
					
					// Clearing the room key makes the next send create MIKEY messages that include
					// the new member.
					clearGroupKeys(roomJid);
					
					listener.onMembersChanged(roomJid);
				}
			}

			@Override
			public void kicked(String nick, String actor, String reason) {
				String roomJid = chat.getRoom();
				String shortNick = nick.substring(nick.indexOf("/") + 1, nick.length());
				ArrayList<String> members = roomStore.getMembers(roomJid);
				if (members != null) {
					// Keys are cleared even when the nick was not in the list, as long as a list
					// exists.
					members.remove(shortNick);
					members.remove(account.getUsername());
					roomStore.setMembers(roomJid, members);
					
					clearGroupKeys(roomJid);
					
					listener.onMembersChanged(roomJid);
				}
			}

			@Override
			public void left(String arg0) {
			}

			@Override
			public void membershipGranted(String arg0) {
			}

			@Override
			public void membershipRevoked(String arg0) {
			}

			@Override
			public void moderatorGranted(String arg0) {
			}

			@Override
			public void moderatorRevoked(String arg0) {
			}

			@Override
			public void nicknameChanged(String arg0, String arg1) {
			}

			@Override
			public void ownershipGranted(String arg0) {
			}

			@Override
			public void ownershipRevoked(String arg0) {
			}

			@Override
			public void voiceGranted(String arg0) {
			}

			@Override
			public void voiceRevoked(String arg0) {
			}

			@Override
			public void adminGranted(String arg0) {
			}

			@Override
			public void adminRevoked(String arg0) {
			}
		});
		
		chat.addSubjectUpdatedListener(new SubjectUpdatedListener() {
			@Override
			public void subjectUpdated(String subject, String message) {
				roomStore.setSubject(chat.getRoom(), subject);
				listener.onSubjectChanged(chat.getRoom(), subject);
			}
		});
		
		chat.addParticipantListener(new PresenceListener() {
			@Override
			public void processPresence(Presence presence) {
				// A presence whose status is either leave text counts as a departure. The first
				// text is the one sendPresenceLeave sets. The member list must already be
				// non-empty for anything to change.
				if (presence.getStatus() != null && (presence.getStatus().equals("Elvis left the building") || presence.getStatus().equals("left the room"))) {
					String nick = null;
					
					try {
						nick = presence.getFrom().substring(presence.getFrom().indexOf("/") + 1, presence.getFrom().length());
					} catch (NullPointerException e) {
						
					} catch (StringIndexOutOfBoundsException e) {
						
					}
					
					if (nick != null && nick.length() > 0) {
						ArrayList<String> members = roomStore.getMembers(chat.getRoom());
						if (members != null && members.size() > 0) {
							members.remove(nick);
							members.remove(account.getUsername());
							roomStore.setMembers(chat.getRoom(), members);
							
							clearGroupKeys(chat.getRoom());

							if (listener != null) {
								listener.onMembersChanged(chat.getRoom());
							}
						}
					}
				}
			}
		});
		
	}

	/**
	 * Registers the invitation listener, then walks the registry's room ids. Each room is joined
	 * if needed and its member and admin data are refreshed through scheduleRejoin.
	 */
	private void setupRoomsAndInvitations() {
		final String username = account.getUsername();

		mucManager.addInvitationListener(new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection conn, MultiUserChat chat, String inviter, String reason,
					String password, Message message) {
				// Invitations to a room we have already joined are ignored.
				final String roomJid = chat.getRoom();
				if (!chat.isJoined()) {
					try {
						// Add listeners first: the room's history comes right after the join
						registerRoomListeners(chat);

						// Join conference
						chat.join(username);
						
						// Store the room details
						roomStore.addGroup(roomJid);
						// An invited user starts as non-admin. scheduleRejoin then overwrites the
						// flag with the registry's isGroupMuted value.
						roomStore.setAdmin(roomJid, false);
						
						// Store room subject
						restoreRoomSubject(chat);
						
						// Schedule a timed re-join
						scheduleRejoin(roomJid, username);

						// Fire off events
						listener.onMembersChanged(roomJid);
						listener.onRoomJoined();
					} catch (NotConnectedException e) {
						// Only the connection error is logged. A missing response leaves the room
						// stored, while a server error removes it.
						logger.debug(logTag, "Failed to join invited room. Not connected.");
					} catch (NoResponseException e) {
					} catch (XMPPErrorException e) {
						// Failed to join the room.
						if (roomStore.containsGroup(roomJid)) {
							// Remember to delete the room details
							roomStore.removeGroup(roomJid);
						}
					}
				}
			}
		});
		
		// A null id list skips both room setup and scheduleRejoin. The invitation listener above
		// is still registered.
		ArrayList<String> groupIds = groupRegistry.getGroupIds();
		if (groupIds != null) {
			// The store gets its own copy, so removing a failed room there does not shift this loop.
			roomStore.setGroupIds(new ArrayList<String>(groupIds));
			for (int i=0; i < groupIds.size(); i++) {
				// For each room id registered on the server
				final String roomJid = groupIds.get(i);
				MultiUserChat chat = mucManager.getMultiUserChat(roomJid);
				if (!chat.isJoined()) {
					try {
						// Add listeners first: the room's history comes right after the join
						registerRoomListeners(chat);

						long lastDeletion = roomStore.getLastHistoryDelete();
						long groupDeletion = roomStore.getGroupLastHistoryDelete(roomJid);
						
						Date date = null;
						// Picks the later deletion time as the history start. With global 1000 and
						// group 2000, the first test fails and the group value 2000 is used. With
						// global 3000 and group 2000, 3000 is used. When both are 0, a plain join
						// fetches the server's default history.
						if (lastDeletion > 0 && lastDeletion >= groupDeletion) {
							date = new Date(lastDeletion);
						}
						
						if (date == null && groupDeletion > 0) {
							date = new Date(groupDeletion);
						}
						
						if (date != null) {
							DiscussionHistory history = new DiscussionHistory();
							history.setSince(date);
							// The join waits up to the connection's packet reply timeout.
							chat.join(username, null, history, session.getConnection().getPacketReplyTimeout());
						} else {
							chat.join(username);
						}

						roomStore.addGroup(roomJid);
						
						roomStore.getLastMessages(roomJid);
						
						// Store room subject
						restoreRoomSubject(chat);
					} catch (NotConnectedException e) {
						logger.debug(logTag, "Failed to join room. Not connected.");
					} catch (NoResponseException e) {
					} catch (XMPPErrorException e) {
						// Failed to join the room.
						if (roomStore.containsGroup(roomJid)) {
							// Remember to delete the room details
							roomStore.removeGroup(roomJid);
						}
					}
				}
				
				// Schedule a timed re-join
				scheduleRejoin(roomJid, username);
			}
		}
	}

	/**
	 * Only a non-null subject overwrites the stored one.
	 */
	private void restoreRoomSubject(final MultiUserChat chat) {
		final String currentSubject = chat.getSubject();
		if (currentSubject != null) {
			roomStore.setSubject(chat.getRoom(), currentSubject);
		}
	}

	/**
	 * Refreshes admin flag and member list from the group registry. It never joins. When the
	 * member lookup returns null or the owner check throws, it retries itself after 125 seconds.
	 * An empty member list deletes the room from the store. Any pending retry for the room is
	 * cancelled first, so at most one is queued per room.
	 */
	private void scheduleRejoin(final String room, final String username) {
		// Cancel last timer if there's one
		if (pendingRejoins.get(room) != null) {
			handler.removeCallbacks(pendingRejoins.get(room));
			pendingRejoins.remove(room);
		}
		
		if (roomStore.containsGroup(room)) {
			
			ArrayList<String> memberList = groupRegistry.getGroupMembers(room);
			if (memberList != null) {
				if (memberList.size() > 0) {
					try {
						boolean muted = groupRegistry.isGroupMuted(room);
						
						// Our own username is removed before the list is stored.
						memberList.remove(username);
						roomStore.setAdmin(room, muted);
						roomStore.setMembers(room, memberList);
					} catch (GroupOwnerCheckFailedException e) {
						// Group ownership could not be checked; retry later

						// Create pending join action
						Runnable rejoinCommand = new Runnable() {
							public void run() {
								
								// The retry is posted on the main looper but runs scheduleRejoin
								// on a new thread, so the registry calls do not run on the
								// main-looper thread.
								new Thread(new Runnable() {
									
									public void run() {
										scheduleRejoin(room, username);
									}
								}).start();
							}
						};
						
						// 125 seconds
						handler.postDelayed(rejoinCommand, 125000);
						pendingRejoins.put(room, rejoinCommand);
					}
				} else {
					// The group has no members, delete it.
					if (roomStore.containsGroup(room)) {
						roomStore.removeGroup(room);
					}
				}
			} else {
				// Member lookup failed; retry later
				// Create pending join action
				Runnable rejoinCommand = new Runnable() {
					public void run() {
						
						new Thread(new Runnable() {
							
							public void run() {
								scheduleRejoin(room, username);
							}
						}).start();
					}
				};
				
				// 125 seconds
				handler.postDelayed(rejoinCommand, 125000);
				pendingRejoins.put(room, rejoinCommand);
			}
		}
	}
	
	/**
	 * Returns FlagHolder(true) on success. An XMPP or Smack error returns (false, 2). A room
	 * already joined, or a failed registry registration, returns (false, 1). The room is created
	 * and configured, members are invited, and the subject is set before the registry is asked.
	 * Local storage and listeners come only after the registry accepts.
	 */
	public FlagHolder createRoom(String roomId, ArrayList<String> members, String subject) {
		final String username = account.getUsername();
		
		final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
		if (!chat.isJoined()) {
			try {
			    chat.create(username);
			    
			    // Configure room
                Form answerForm, form = chat.getConfigurationForm();
                
                // Fill out the form with the default properties
                answerForm = form.createAnswerForm();
                // Hidden fields and fields without a variable keep no answer. Every other field
                // takes its default, then three fields are overridden below.
                for (FormField field : form.getFields()) {
                	if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                		// Sets the default value as the answer
                		answerForm.setDefaultAnswer(field.getVariable());
                	}
                }
                
                // Members-only, persistent room without member invites
                answerForm.setAnswer("muc#roomconfig_membersonly", true);
                answerForm.setAnswer("muc#roomconfig_persistentroom", true);
                answerForm.setAnswer("muc#roomconfig_allowinvites", false);
                
                // Set the form answer
                chat.sendConfigurationForm(answerForm);
                
                logger.debug(logTag, "Created room : " + roomId);
                
                // Add people to conference if any
                for (int i=0; i < members.size(); i++) {
                	// members holds local parts. "bob" is invited as "bob@" plus the account's
                	// XMPP domain.
                	chat.invite(members.get(i) + "@" + account.getXmppDomain(), "Invite");
                }
                
                // Set subject for new room
                chat.changeSubject(subject);
                
                // Add group id
                if (groupRegistry.registerGroup(roomId, members)) {
                	// Register room in group store
                	roomStore.addGroup(roomId);
                	roomStore.setAdmin(roomId, true);
                	roomStore.setMembers(roomId, members);
                	roomStore.setSubject(roomId, subject);
                	
                    // Add listeners
                	registerRoomListeners(chat);
                	
                	return new FlagHolder(true);
                }
			} catch (XMPPErrorException e) {
				if (roomStore.containsGroup(roomId)) {
					// Remember to delete the room details if it had been saved.
					roomStore.removeGroup(roomId);
				}
				
				// Room creation error
				return new FlagHolder(false, 2);
			} catch (SmackException e) {
				// Room creation error
				return new FlagHolder(false, 2);
			}
		} else {
			// Already joined
			return new FlagHolder(false, 1);
		}
		// Group registration failed
		return new FlagHolder(false, 1);
	}
	
	/**
	 * The store is updated only after the server accepts the change. The method returns false when
	 * not joined or on any error.
	 */
	public boolean changeRoomSubject(String roomId, String subject) {
		final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
		if (chat.isJoined()) {
			try {
				chat.changeSubject(subject);
				
				roomStore.setSubject(roomId, subject);
				
				return true;
			} catch (NoResponseException e) {
			} catch (XMPPErrorException e) {
			} catch (NotConnectedException e) {
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when not joined or not the owner. An owner gets the notification's stanza id,
	 * or "" if none. Only an owner sends the type-3 notice, with our username as its text, and
	 * only an owner drops the room and its keys locally. A non-owner leaves the room but keeps it
	 * in the store.
	 */
	public String leaveRoom(String roomId, ArrayList<String> members) {
		final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
		if (chat.isJoined()) {
			boolean isOwner = groupRegistry.isOwner(roomId);
			
			String message = null;
			if (isOwner) {
				// Notify the members before leaving
				message = sendGroupMessageToMembers(roomId, account.getUsername(), members);
			}

			try {
				// Announce leaving with an unavailable presence
				sendPresenceLeave(roomId);
				
				// Leave the room
				chat.leave();
			} catch (NotConnectedException e) {
			}
			
			if (isOwner) {
				// Remove the room from our store
				if (roomStore.containsGroup(roomId)) {
					roomStore.removeGroup(roomId);
				}
				clearGroupKeys(roomId);
				
				// Respond with the sent message id, or an empty string if there wasn't one
				return (message != null ? message : "");
			}
		}
		
		return null;
	}
	
	/**
	 * Requires the admin flag, a joined room and registry approval. Otherwise it returns null. On
	 * success it returns the notice's stanza id or "". A type-5 notice naming the member is sent
	 * first, then a kick is attempted, with membership revocation as the fallback.
	 */
	public String kickMember(String roomId, String nick) {
		if (roomStore.isAdmin(roomId)) {
			final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
			if (chat.isJoined()) {
				// Check with the group registry whether the member may be kicked
				if (groupRegistry.canKickMember(roomId, nick)) {
					String message = sendGroupReaction(roomId, nick);
					
					// Try using xmpp
					boolean kicked = false;
					try {
						chat.kickParticipant(nick, "Kicked");
						kicked = true;
					} catch (XMPPErrorException e1) {
					} catch (NoResponseException e1) {
					} catch (NotConnectedException e1) {
					}

					// If kicking failed, fall back to revoking the membership
					if (!kicked) {
						try {
							List<Affiliate> members = chat.getMembers();
							if (members != null && members.size() > 0) {
								for (Affiliate a : members) {
									// Revokes only the first affiliate whose jid begins with
									// "nick@". "bob" matches "bob@host" but not "bobby@host".
									if (a.getJid() != null && a.getJid().startsWith(nick + "@")) {
										chat.revokeMembership(a.getJid());
										break;
									}
								}
							}

						} catch (XMPPErrorException e1) {
						} catch (NoResponseException e1) {
						} catch (NotConnectedException e1) {
						}
					}
					
					// Remove from cached list
					ArrayList<String> memberList = roomStore.getMembers(roomId);
					// The cached list and keys are updated even when both the kick and the
					// revocation failed.
					if (memberList != null) {
						memberList.remove(nick);
						memberList.remove(account.getUsername());
						roomStore.setMembers(roomId, memberList);
					}
					
					// Clear the old keys
					clearGroupKeys(roomId);
					
					return message != null ? message : "";
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Invites only names not already listed. The registry gets just the new names, and the store
	 * and keys change only if the registry accepts them. A connection error part-way through
	 * returns false after earlier invites went out.
	 */
	public boolean inviteMembers(String roomId, ArrayList<String> members) {
		if (roomStore.isAdmin(roomId)) {
			final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
			if (chat.isJoined()) {
				ArrayList<String> currentMembers = roomStore.getMembers(roomId);
				if (currentMembers != null) {
					ArrayList<String> newMembers = new ArrayList<String>();
					try {
						for (int i=0; i < members.size(); i++) {
							if (!currentMembers.contains(members.get(i))) {
								chat.invite(members.get(i) + "@" + account.getXmppDomain(), "Invite");
								newMembers.add(members.get(i));
								currentMembers.add(members.get(i));
							}
						}
						
						if (groupRegistry.addInvitees(roomId, newMembers)) {
							currentMembers.remove(account.getUsername());
							roomStore.setMembers(roomId, currentMembers);
							
							// Clear the old keys
							clearGroupKeys(roomId);
							
							listener.onMembersChanged(roomId);
							
							return true;
						}
					} catch (NotConnectedException e) {
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Sets the text typing indicator to use when a message is received
	 */
	public void setChatListener(StateListener listener) {
    	this.chatListener = listener;
    	
    	if (chatHandler != null) {
    		// chatHandler exists from the constructor on, so the listener reaches it from the
    		// first call.
    		chatHandler.setTypingListener(listener);
    	}
	}
	
    /**
     * Sets the composing chat state on an active chat
     */
    public void notifyComposing(String sendTo) {
    	// getChat creates and stores a chat for roster contacts. The containsKey test therefore
    	// fails only for addresses outside the roster, and then nothing is sent. This address is
    	// not lowercased, while sendChatState lowercases its address.
    	String userJid = sendTo + "@" + account.getXmppDomain();
    	final Chat chat = getChat(userJid);
			if (session != null && chatsByJid != null && chatsByJid.size() > 0 && chatsByJid.containsKey(userJid)) {
			try {
				ChatStateManager.getInstance(session.getConnection()).setCurrentState(ChatState.composing, chat);
			} catch (NotConnectedException e) {
				logger.debug(logTag, "XMPP not connected. Could not set typing state");
			}
		}
    }
    
    public void startTyping(String sendTo) {
    	sendChatState(sendTo, true);
    }
    
    public void notifyInactive(String sendTo) {
    	String userJid = sendTo + "@" + account.getXmppDomain();
    	final Chat chat = getChat(userJid);
			if (session != null && chatsByJid != null && chatsByJid.size() > 0 && chatsByJid.containsKey(userJid)) {
			try {
				ChatStateManager.getInstance(session.getConnection()).setCurrentState(ChatState.inactive, chat);
			} catch (NotConnectedException e) {
				logger.debug(logTag, "XMPP not connected. Could not set typing state");
			}
   	}
    }
    
    public void stopTyping(String sendTo) {
    	sendChatState(sendTo, false);
    }
    
    /**
     * Sends a body-less message carrying only the chat-state extension, bypassing
     * ChatStateManager. The address is lowercased with the UK locale. A null chat, for a peer
     * outside the roster, sends nothing.
     */
    private void sendChatState(String sendTo, boolean typing) {
    	final Chat chat = getChat((sendTo + "@" + account.getXmppDomain()).toLowerCase(Locale.UK));
		
    	if (chat != null) {
		    Message message = new Message();
		    message.addExtension(new ChatStateExtension(typing ? ChatState.composing : ChatState.inactive));
		    try {
				chat.sendMessage(message);
			} catch (NotConnectedException e) {
				logger.debug(logTag,"Failed to send " + (typing ? "typing" : "not typing") + " message. Not connected.");
			}
    	}
    }
    
	/**
	 * Returns "" when no chat exists or key setup fails. Otherwise it returns the stanza id, even
	 * when sending then fails for lack of connection. The chat is found with sendTo as given, but
	 * the key maps use the lowercased target, so hasEncrypter needs that lowercase form.
	 */
	public String sendEncryptedMessage(String sendTo, String messageText, boolean usePostQuantum) {
		String packetId = "";
		final Chat chat = getChatForJid(sendTo);
        String target = sendTo.toLowerCase(Locale.UK);
        if (chat != null) {
        	
        	ByteBuffer encrypter;
        	try {
	        	encrypter = getEncrypter(target);
	
	        	// On the MIKEY path, only the first send to a target creates and caches a MIKEY
	        	// message and loads the key into the encrypter. Later sends reuse both. The
	        	// post-quantum path relies on keys set through setEncrypterKey or
	        	// sendInitiatorKey.
	        	if (!usePostQuantum && !mikeyKeys.containsKey(target)) {
		        	// Create sakke key for encrypting this message
		        	fetchSakkeKey(target);
		        	applyTextKeys(encrypter);
	        	}
        	} catch (MikeySakkeException e) {
        		logger.debug(logTag, "Error getting the encrypter");
	    		e.printStackTrace();
	    		
	    		return "";
        	}
        	
            // 130 random bits in base 32 give at most 26 characters. The value serves as the
            // encryption salt and travels as the iv field, not as the stanza id.
            String messageId = new BigInteger(130, random).toString(32);

            // Encoded before encryption. Receivers decode after decrypting.
            messageText = urlEncode(messageText);
            
    		Message message;
    		if (usePostQuantum) {
    			String encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
    			logger.info("PostQuantum", "Encrypted text to be send" + encryptedText);
    			message = buildTextMessage(messageId, encryptedText);
    		} else {
    			String encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
    			message = buildMikeyMessage(target, messageId, encryptedText);
    		}
    		message.addExtension(new DeliveryReceiptRequest());
    		
    		packetId = message.getStanzaId(); 
            try {
				chat.sendMessage(message);
			} catch (NotConnectedException e) {
				logger.debug(logTag,"Failed to send message. Not connected.");
			}
        }

		return packetId;
	}
	
	/**
	 * Same flow as sendEncryptedMessage, but the key maps use the address exactly as given,
	 * without lowercasing. The stanza id is replaced with the caller's packet id, so delivery
	 * receipts report that id.
	 */
	public String sendMessage(ChatMessage chatMessage, boolean usePostQuantum) {
		String packetId = "";
		final Chat chat = getChatForJid(chatMessage.getAddress());
        if (chat != null) {
        	
        	ByteBuffer encrypter;
        	try {
	        	encrypter = getEncrypter(chatMessage.getAddress());
	
	        	if (!usePostQuantum && !mikeyKeys.containsKey(chatMessage.getAddress())) {
		        	// Create sakke key for encrypting this message
		        	fetchSakkeKey(chatMessage.getAddress());
		        	applyTextKeys(encrypter);
	        	}
        	} catch (MikeySakkeException e) {
        		logger.debug(logTag, "Error getting the encrypter");
	    		e.printStackTrace();
	    		
	    		return "";
        	}
        	
            String messageId = new BigInteger(130, random).toString(32);

            String messageText = urlEncode(chatMessage.getContent());
            
    		Message message;
    		if (usePostQuantum) {
    			String encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
    			logger.info("PostQuantum", "Encrypted text to be send" + encryptedText);
    			message = buildTextMessage(messageId, encryptedText);
    		} else {
    			String encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
    			message = buildMikeyMessage(chatMessage.getAddress(), messageId, encryptedText);
    		}
    		message.addExtension(new DeliveryReceiptRequest());
    		message.setStanzaId(chatMessage.getPacketId());
    		packetId = message.getStanzaId(); 
            try {
				chat.sendMessage(message);
			} catch (NotConnectedException e) {
				logger.debug(logTag,"Failed to send message. Not connected.");
			}
        }

		return packetId;
	}
	
	/**
	 * Builds a message according to Post-Quantum format
	 */
	private Message buildTextMessage(String iv, String encryptedText) {
		// Body has the shape {"encryptedText": ..., "iv": ...}, with no key message. The JSON is
		// built by string concatenation.
		String messageBody = "{" +
				" \"encryptedText\": \"" + encryptedText + "\"," +
				" \"iv\": \"" + iv + "\" }";
		Message message = new Message();
		message.setBody(messageBody);
		
		return message;
	}
	
	/**
	 * Builds a message according to MikeySakke format
	 */
	private Message buildMikeyMessage(String target, String iv, String encryptedText) {
		// Reads the MIKEY message that fetchSakkeKey cached for this target on the first MIKEY
		// send.
		String messageBody = "{" +
				" \"mikeyMessage\": \"" + mikeyKeys.get(target) + "\"," +
				" \"encryptedText\": \"" + encryptedText + "\"," +
				" \"iv\": \"" + iv + "\" }";
		Message message = new Message();
		message.setBody(messageBody);
		
		return message;
	}
	
	public String sendGroupMessage(String roomId, String messageText) {
		return sendGroupTyped(roomId, messageText, null);
	}
	
	public String relayGroupMessage(String roomId, ChatMessage chatMessage) {
		return sendGroupMessageWithId(roomId, chatMessage);
	}
	
	public String sendGroupRetraction(String roomId, String messageText) {
		return sendGroupTyped(roomId, messageText, 6);
	}
	
	/**
	 * members replaces the stored list only when the room has no cached MIKEY messages. Otherwise
	 * the existing key messages are reused.
	 */
	public String sendGroupMessageToMembers(String roomId, String messageText, ArrayList<String> members) {
		return sendGroupMessageCore(roomId, messageText, 3, members);
	}
	
	public String sendGroupEdit(String roomId, String messageText) {
		return sendGroupTyped(roomId, messageText, 4);
	}
	
	public String sendGroupReaction(String roomId, String messageText) {
		return sendGroupTyped(roomId, messageText, 5);
	}
	
	private String sendGroupTyped(String roomId, String messageText, Integer messageType) {
		return sendGroupMessageCore(roomId, messageText, messageType, null);
	}
	
	/**
	 * Returns "" when the room is not joined, no member list exists, or key setup fails. Otherwise
	 * it returns the stanza id, even if the send itself fails.
	 */
	private String sendGroupMessageCore(String roomId, String messageText, Integer messageType, ArrayList<String> members) {
		String packetId = "";
		
		final String username = account.getUsername();
		final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
        if (chat.isJoined()) {
        	if (members == null) {
        		members = roomStore.getMembers(roomId);
        	}
        	if (members != null) {
            	ByteBuffer encrypter;
            	HashMap<String, String> mikeyMessages;
            	String encryptedText;
                
                // Encrypt message
                messageText = urlEncode(messageText);
                String messageId = new BigInteger(130, random).toString(32);
                // Holding the lock on this across key lookup and encryption keeps clearGroupKeys,
                // which is also synchronized, from removing the encrypter or MIKEY map between
                // those steps.
                synchronized (this) {
                	try {
                		encrypter = getGroupEncrypter(roomId, members);
                	} catch (MikeySakkeException e2) {
                		return packetId;
                	}
                	mikeyMessages = mikeyMessagesByRoom.get(roomId);
                	encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
                }
                
                // Build message : { mikeyMessages: { user: mikeyMessage, ... }, encryptedText: ..., iv: ... }
                String messageBody;
                // A null type writes "encryptedText". A typed message writes "encryptedBody" and a
                // quoted "messageType". The receiving listener accepts either ciphertext key.
                if (messageType == null) {
                	// Plain text message format
                	messageBody = "{" +
        					" \"mikeyMessages\": " + mikeyMessagesJson(mikeyMessages) + "," +
        					" \"encryptedText\": \"" + encryptedText + "\"," +
        					" \"iv\": \"" + messageId + "\" }";
                } else {
                	// Typed message format
                	messageBody = "{" +
        					" \"mikeyMessages\": " + mikeyMessagesJson(mikeyMessages) + "," +
        					" \"encryptedBody\": \"" + encryptedText + "\"," +
        					" \"iv\": \"" + messageId + "\"," +
        					" \"messageType\": \"" + messageType + "\" }";
                }
                Message message = new Message();
                // Set the sender address to our room nickname
                message.setFrom(roomId + "/" + username);
                message.setBody(messageBody);
        		message.addExtension(new DeliveryReceiptRequest());
                
        		packetId = message.getStanzaId(); 

                try {
					chat.sendMessage(message);
				} catch (NotConnectedException e) {
					logger.debug(logTag, "Failed to send group message. Not connected.");
				}
        	} else {
        		logger.debug(logTag, "Failed to send group message. No group chat members.");
        	}
        }

		return packetId;
	}
	
/**
 * Same encryption and plain body format as sendGroupMessageCore with no type. The member list
 * always comes from the store, and the caller's packet id becomes the stanza id.
 */
private String sendGroupMessageWithId(String roomId, ChatMessage chatMessage) {
		
		String packetId = "";
		
		final String username = account.getUsername();
		final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
        if (chat.isJoined()) {
        	ArrayList<String> members = roomStore.getMembers(roomId);
        	if (members != null) {
            	ByteBuffer encrypter;
            	HashMap<String, String> mikeyMessages;
            	String encryptedText;
                
                // Encrypt message
                String messageText = urlEncode(chatMessage.getContent());
                String messageId = new BigInteger(130, random).toString(32);
                synchronized (this) {
                	try {
                		encrypter = getGroupEncrypter(roomId, members);
                	} catch (MikeySakkeException e2) {
                		return packetId;
                	}
                	mikeyMessages = mikeyMessagesByRoom.get(roomId);
                	encryptedText = EncryptMessage(encrypter, messageText, messageId, 32);
                }
                
                // Build message : { mikeyMessages: { user: mikeyMessage, ... }, encryptedText: ..., iv: ... }
                String messageBody;
                // Plain text message format
                messageBody = "{" +
    					" \"mikeyMessages\": " + mikeyMessagesJson(mikeyMessages) + "," +
    					" \"encryptedText\": \"" + encryptedText + "\"," +
    					" \"iv\": \"" + messageId + "\" }";
                // Set the sender address to our room nickname
                Message message = new Message();
                message.setFrom(roomId + "/" + username);
                message.setBody(messageBody);
        		message.addExtension(new DeliveryReceiptRequest());
        		message.setStanzaId(chatMessage.getPacketId());
        		packetId = message.getStanzaId(); 

                try {
					chat.sendMessage(message);
				} catch (NotConnectedException e) {
					logger.debug(logTag, "Failed to send group message. Not connected.");
				}
        	} else {
        		logger.debug(logTag, "Failed to send group message. No group chat members.");
        	}
        }

		return packetId;
	}
	
	private String mikeyMessagesJson(HashMap<String, String> mikeyMessages) {

		String json = "";
		
		StringBuilder sb = new StringBuilder(json);
		sb.append("{");
		
		int i = 0;
		for (Map.Entry<String, String> e : mikeyMessages.entrySet()) {
		    sb.append("\"").append(stripDomain(e.getKey())).append("\": \"").append(e.getValue()).append("\"");
            if (i < mikeyMessages.size() - 1) {
            	sb.append(", ");
            }
		    i++;
		}

		sb.append("}");
		
		return sb.toString();
	}
	
	/**
	 * Returns the text before the first '@'. An input with no '@' throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String stripDomain(String id) {
		return id.substring(0, id.indexOf("@"));
	}
	
    /**
     * Gets an active chat or creates a new one
     */
    private Chat getChat(String userId) {
    	// Returns null when the address is not tracked and is not in the roster.
    	Chat chat = chatsByJid.get(userId);
    	if (chat == null) chat = createChat2(userId);
    		
    	return chat;
    }
	
		/**
	  * Create a new chat
		*/
		private Chat createChat2(String userId) {
			Chat newChat = null;
			if (!chatsByJid.containsKey(userId)) {
					// Only roster contacts get a chat. chatHandler is attached as its listener at
					// creation.
					if (contacts.getRosterEntry(userId) != null) {
							newChat = ChatManager.getInstanceFor(session.getConnection())
											.createChat(userId, chatHandler);
							chatsByJid.put(userId, newChat);
					}
			}
			else {
				newChat = chatsByJid.get(userId);
			}
			return newChat;
	}

	/**
	 * Creates the native encrypter on first use and caches it per jid. synchronized keeps two
	 * threads from creating two handles for the same jid.
	 */
	private synchronized ByteBuffer getEncrypter(String jid) {
    	ByteBuffer encrypter = null;
    	if (!encrypters.containsKey(jid)){
    		encrypter = SetupTextEncrypter();
    		storeEncrypter(jid, encrypter);
    	}
    	else {
    		encrypter = encrypters.get(jid);
    	}
    	
    	return encrypter;
    }
	
	/**
	 * Copies KeyManager's current TEXT key into the handle, then tears down the TEXT module. This
	 * is why each key operation here calls setupModules again first.
	 */
	private void applyTextKeys(ByteBuffer encrypter) {
		keyManager.setKey(WrapperType.TEXT, encrypter);
    	keyManager.tearDown(WrapperType.TEXT);
	}
    
    private void fetchSakkeKey(String jid) throws MikeySakkeException {
    	String sakkeUserId = jid + "@identity.example";
		keyManager.setupModules(WrapperType.TEXT);
    	String mikeyMessage = keyManager.createMikeyMessage(WrapperType.TEXT, sakkeUserId);
    	mikeyKeys.put(jid, mikeyMessage);
    }
	
    /**
     * Reuses the room's encrypter but creates key material only when the room has no MIKEY map.
     * After clearGroupKeys both are gone, so the next call builds a fresh handle and messages for
     * the members passed in. members holds local parts, which get the identity suffix.
     */
    private synchronized ByteBuffer getGroupEncrypter(String grpId, ArrayList<String> members) throws MikeySakkeException {
    	ByteBuffer encrypter = null;
    	if (!encrypters.containsKey(grpId)){
    		encrypter = SetupTextEncrypter();
    		encrypters.put(grpId, encrypter);
    	}
    	else {
    		encrypter = encrypters.get(grpId);
    	}

    	if (!mikeyMessagesByRoom.containsKey(grpId)) {
	    	// Need to create new keys
    		String[] targets = new String[members.size()];
    		for (int i=0; i < members.size(); i++) {
    			targets[i] = members.get(i) + "@identity.example";
    		}
    		
    		keyManager.setupModules(WrapperType.TEXT);
    		HashMap<String, String> messages = keyManager.createMikeyMessageForUsers(WrapperType.TEXT, targets);
    		mikeyMessagesByRoom.put(grpId, messages);
    		applyTextKeys(encrypter);
    	}

    	return encrypter;
    }
    
    /**
     * Tears down the room's native encrypter and drops its MIKEY map. Per-sender decrypters are
     * left in place.
     */
    private synchronized void clearGroupKeys(String roomId) {
    	ByteBuffer encrypter = encrypters.remove(roomId);
    	if (encrypter != null) {
    		TeardownEncrypter(encrypter);
    	}
    	mikeyMessagesByRoom.remove(roomId);
    }
    
    /**
     * Creates one native decrypter per jid on first use and caches it.
     */
    protected synchronized ByteBuffer getDecrypter(String jid) {
    	ByteBuffer decrypter = null;
    	if (!decrypters.containsKey(jid)){
    		decrypter = SetupTextDecrypter();
    		decrypters.put(jid, decrypter);
    	}
    	else {
    		decrypter = decrypters.get(jid);
    	}
    	
    	return decrypter;
    }

    /**
     * Validates and applies the key only when it differs from the last one recorded for jid. A
     * validation failure returns before recording, so the same key is tried again next time. The
     * key goes into the given decrypter, not one looked up here.
     */
    public void updatePeerKey(String jid, String key, ByteBuffer decrypter) {
    	if (!lastPeerKeys.containsKey(jid) || !lastPeerKeys.get(jid).equals(key)) {
    		String sakkeUserId = jid + "@identity.example";
	    	try {
    			// Apply key to decrypter if it doesn't already have it
				keyManager.setupModules(WrapperType.TEXT);
				keyManager.validateMikeyMessage(WrapperType.TEXT, key, sakkeUserId, false);
			} catch (MikeySakkeException e) {
				e.printStackTrace();
				return;
			}
	    	lastPeerKeys.put(jid, key);
	        applyTextKeys(decrypter);
    	}
    }
    
	/**
	 * Sets raw key bytes on the jid's encrypter, creating the handle if needed. No MIKEY step is
	 * involved.
	 */
	public void setEncrypterKey(byte[] key, String jid) {
		ByteBuffer encrypter = getEncrypter(jid);
		SetSymmetricKey(encrypter, key);
	}

	public void setDecrypterKey(byte[] key, String jid) {
		ByteBuffer decrypter = getDecrypter(jid);
		SetSymmetricKey(decrypter, key);
	}
    
    private synchronized ByteBuffer getPeerDecrypter(String grpId, String jid, String message) throws MikeySakkeException {
    	ByteBuffer decrypter = null;
    	if (!decrypters.containsKey(jid + "_" + grpId)){
    		decrypter = SetupTextDecrypter();
    		decrypters.put(jid + "_" + grpId, decrypter);
    	}
    	else {
    		decrypter = decrypters.get(jid + "_" + grpId);
    	}

    	if (!lastPeerKeys.containsKey(jid + "_" + grpId) || !lastPeerKeys.get(jid + "_" + grpId).equals(message)) {
    		// Need to store new keys
    		String sakkeUserId = jid + "@identity.example";
	    	// Apply key if required
			keyManager.setupModules(WrapperType.TEXT);
			keyManager.validateMikeyMessage(WrapperType.TEXT, message, sakkeUserId, false);
	    	lastPeerKeys.put(jid + "_" + grpId, message);
    		applyTextKeys(decrypter);
    	}
    	
    	return decrypter;
    }

	public native static ByteBuffer SetupTextDecrypter();
	public native static void TeardownDecrypter(ByteBuffer decrypter);
	public native static ByteBuffer SetupTextEncrypter();
	public native static void TeardownEncrypter(ByteBuffer encrypter);
	public native static String EncryptMessage(ByteBuffer encrypter, String message, String salt, int numLoops);
	public native static String DecryptMessage(ByteBuffer decrypter, String message, String salt, int numLoops);
	public native static void SetSymmetricKey(ByteBuffer encrypter, byte[] key);
    
    /**
     * Cancels pending refreshes, then releases every native handle held in the two maps. After
     * this the maps are null. Listeners on the connection are not removed.
     */
    public void close() {
		handler.removeCallbacksAndMessages(null);
		pendingRejoins.clear();
    	
    	if (!decrypters.isEmpty()) {
    		for (ByteBuffer b : decrypters.values()) {
    			TeardownDecrypter(b);
    		}
    	}
    	decrypters.clear();
    	decrypters = null;
    	if (!encrypters.isEmpty()) {
    		for (ByteBuffer b : encrypters.values()) {
    			TeardownEncrypter(b);
    		}
    	}
    	encrypters.clear();
    	encrypters = null;
    }
    
    /**
     * Form-encodes as UTF-8, so "hi there" becomes "hi+there". It returns null only if UTF-8 is
     * unsupported.
     */
    private String urlEncode(String message) {
    	try {
			return URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Failed encoding the message", e.getMessage());
		}
    	
    	return null;
    }

    private String urlDecode(String message) {
    	try {
			return URLDecoder.decode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Failed decoding the message", e.getMessage());
		}
    	
    	return null;
    }
    
    public void notifyRoomComposing(String roomId) {
    	sendRoomChatState(roomId, new ChatStateExtension(ChatState.composing));
    }
    
    public void notifyRoomInactive(String roomId) {
    	sendRoomChatState(roomId, new ChatStateExtension(ChatState.inactive));
    }

    /**
     * Sent without checking that the room is joined. A connection error is only logged.
     */
    private void sendRoomChatState(String roomId, ChatStateExtension chatState) {
    	final MultiUserChat chat = mucManager.getMultiUserChat(roomId);
		Message message = new Message();
		message.addExtension(chatState);
		try {
			chat.sendMessage(message);
		} catch (NotConnectedException e) {
			logger.debug("Failed sending new chat state. No connection.", e.getMessage());
		}
    }

	private void sendPresenceLeave(String roomId) {
		if (session != null && session.getConnection() != null) {
	        // Send leave message
	        Presence leavePresence = new Presence(Presence.Type.unavailable);
	        leavePresence.setTo(roomId);
	        // This status text is one of the two the participant presence listener treats as
	        // leaving.
	        leavePresence.setStatus("Elvis left the building");
	        try {
				session.getConnection().sendStanza(leavePresence);
			} catch (NotConnectedException e) {
			}
		}
	}
	
	/**
	 * Sets up a new encrypter for the recipient and sends the initiator key.
	 * 
	 * @param jid of recipient
	 * @param initiatorKey generated key
	 */
	void sendInitiatorKey(String jid, byte[] initiatorKey) {
		Message message = buildInitiatorMessage(initiatorKey);
		// The new handle replaces any previous one for jid, and the old handle is torn down. It is
		// stored before the key message is sent.
		ByteBuffer encrypter = SetupTextEncrypter();
		ByteBuffer previous = encrypters.get(jid);
		if (previous != null) {
			TeardownEncrypter(previous);
		}
		storeEncrypter(jid, encrypter);
		sendToChat(jid, message);
	}
	
	private void storeEncrypter(String jid, ByteBuffer encrypter) {
		encrypters.put(jid, encrypter);
	}
	
	private Message buildInitiatorMessage(byte[] initiatorKey) {
		JSONObject json = buildInitiatorJson(initiatorKey);
		return wrapBody(json.toString());
	}
	
	private JSONObject buildInitiatorJson(byte[] initiatorKey) {
		JSONObject result = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			// The key bytes become a string in the platform's default charset. The body reads
			// {"PostQuantum": {"InitiatorKey": ...}}.
			value.put("InitiatorKey", new String(initiatorKey));
			result.put("PostQuantum", value);
		} catch (JSONException e) {
			logger.verboseWithThrowable(logTag, "Error while creating JSON", e);
		}
		return result;
	}
	
	/**
	 * Sends the responder key to a recipient.
	 * 
	 * @param jid of recipient
	 * @param responderKey generated key
	 */
	public void sendResponderKey(String jid, byte[] responderKey) {
		// Sends {"PostQuantum": {"ResponderKey": ...}} and leaves the encrypter maps unchanged.
		Message message = buildResponderMessage(responderKey);
		sendToChat(jid, message);
	}
	
	private Message buildResponderMessage(byte[] responderKey) {
		JSONObject json = buildResponderJson(responderKey);
		return wrapBody(json.toString());
	}
	
	private Message wrapBody(String jsonText) {
		Message message = new Message();
		message.setBody(jsonText);
		return message;
	}
	
	private JSONObject buildResponderJson(byte[] responderKey) {
		JSONObject result = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put("ResponderKey", new String(responderKey));
			result.put("PostQuantum", value);
		} catch (JSONException e) {
			logger.verboseWithThrowable(logTag, "Error while creating JSON", e);
		}
		return result;
	}
	
	/**
	 * jid is a local part. When no chat can be found or created, the message is dropped after a
	 * debug log.
	 */
	private void sendToChat(String jid, Message message) {
		Chat chat = getChatForJid(jid);
		if (chat == null) {
			logger.debug(logTag, "No chat available for the key message recipient");
			return;
		}
		try {
			chat.sendMessage(message);
		} catch (NotConnectedException e) {
			logger.verboseWithThrowable(logTag, "Error during message sending; not connected", e);
		}
	}
	
	private Chat getChatForJid(String jid) {
		return getChat(jid + "@" + account.getXmppDomain());
	}

	public void sendInitiatorExchange(byte[] rawData, String recipientJid) {
		keyExchangeSender.saveBytes(rawData, recipientJid);
	}

	public void sendResponderExchange(byte[] rawData, String recipientJid) {
		keyExchangeSender.appendBytes(rawData, recipientJid);
	}

	/**
	 * Exact key match. sendEncryptedMessage stores lowercased targets while sendMessage stores
	 * addresses as given, so the case of the argument matters.
	 */
	public boolean hasEncrypter(String from) {
		return encrypters.containsKey(from);
	}
}
