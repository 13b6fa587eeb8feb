package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the loaded history of each conversation (a contact number or a group id) as the very
 * ChatMessage objects the chat screens were given, and posts the new-message notifications of
 * those conversations. The chat adapter matches messages by identity, so a delivery receipt that
 * updates a cached message also updates the one on screen.
 * <p/>
 * The cache belongs to the user that is logged in (SettingsStore.getUsername()); it starts empty
 * again when another user is logged in. contacts, notifications and settings are filled by
 * MessageCacheInjector.
 */
public class MessageCache {

    SettingsStore settings;
    ContactManager contacts;
    NotificationRegistry notifications;

    private final HashMap<String, ArrayList<ChatMessage>> conversations = new HashMap<>();
    private String owner = null;

    public MessageCache() {
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    /**
     * The cached history of the conversation, or null when it was not loaded yet.
     */
    public synchronized ArrayList<ChatMessage> get(String conversationId) {
        checkOwner();
        return conversations.get(conversationId);
    }

    /**
     * Stores the history loaded for the conversation; later messages are appended to this list.
     */
    public synchronized void put(String conversationId, ArrayList<ChatMessage> messages) {
        checkOwner();
        conversations.put(conversationId, messages);
    }

    /**
     * Appends the message to its conversation when that history is loaded. An unloaded history
     * reads the message from the database when it is loaded.
     */
    public synchronized void add(ChatMessage message) {
        checkOwner();
        ArrayList<ChatMessage> messages = conversations.get(message.getAddress());
        if (messages != null) {
            messages.add(message);
        }
    }

    /**
     * Marks every cached message with this packet id as delivered at the given time.
     *
     * @return the conversation of the (last) message found, or null when none is cached
     */
    public synchronized String markDelivered(String packetId, long deliveryTimestamp) {
        checkOwner();
        String conversationId = null;
        if (packetId != null) {
            for (Map.Entry<String, ArrayList<ChatMessage>> entry : conversations.entrySet()) {
                for (ChatMessage message : entry.getValue()) {
                    if (packetId.equals(message.getPacketId())) {
                        message.markDelivered();
                        message.setDeliveryTimestamp(deliveryTimestamp);
                        conversationId = entry.getKey();
                    }
                }
            }
        }
        return conversationId;
    }

    /**
     * Drops the cached history of one conversation.
     */
    public synchronized void remove(String conversationId) {
        conversations.remove(conversationId);
    }

    /**
     * Drops every cached history.
     */
    public synchronized void clear() {
        conversations.clear();
    }

    /**
     * Posts (or updates) the notification of the message's conversation: one per group id, or one
     * per contact, resolved through the contact manager when the message holds no contact.
     */
    public void notifyMessage(ChatMessage message) {
        if (message.isGroupMessage()) {
            notifications.notifyGroup(message.getAddress());
        } else {
            Contact contact = message.getContact();
            if (contact == null) {
                contact = contacts.getContactOrUnknown(message.getAddress());
            }
            notifications.notifyContact(contact);
        }
    }

    /**
     * Removes the notification of the conversation and resets its message count.
     */
    public void cancelNotification(String conversationId) {
        notifications.cancelGroup(conversationId);
    }

    private void checkOwner() {
        String user = settings.getUsername();
        if (!TextUtils.equals(owner, user)) {
            conversations.clear();
            owner = user;
        }
    }
}
