/*
 * Represents one chat message in memory, built as outgoing or incoming, for a one-to-one chat or a
 * group. The incoming constructor that takes a packet id and address injects context and
 * contactManager through the component holder and resolves the contact at once. The constructors
 * taking a Contact use it as given. The remaining outgoing constructors leave the contact null.
 * Timestamps are formatted on demand through DateFormatter, and isCallEvent classifies messageType
 * values.
 */
package unnamed;

import android.content.Context;

import com.mivetor.anchor.R;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;

public class ChatMessage {

    /**
     * Package-private so ChatMessageMembersInjector can fill it. The constructors themselves do
     * not set it.
     */
    Context context;
    ContactManager contactManager;

    private String address = null; /* address of remote entity (i.e. either a phone number or chatId of group conversation) */
    private Contact contact = null; /* resolved contact */
    private String content = null; /* contents of message */
    private final long timestamp; /* timestamp of when this message was sent/ received */
    private String packetId = "";
    private String lookupName; /* group chat member username */
    private boolean delivered = false; /* whether or not this message has been delivered to recipient */
    private boolean outgoing = false; /* whether or not this message was sent or received */
    /**
     * Stays zero unless passed in or set later, as the new-message constructors never assign it.
     */
    private long deliveryTimestamp = 0;
    /**
     * Defaults to true, so outgoing messages, whose constructors never assign it, count as seen.
     */
    private boolean seen = true; /* whether or not this message has been seen by the user */
    private boolean groupMessage; /* is this a group message? */
    private int messageType; /* type of this message */

    /* Constructor for outgoing message */
    public ChatMessage(String groupChatId, String content, long timestamp, String packetId, boolean delivered, long deliveryTimestamp, boolean isGroupMessage, int messageType) {
        // Performs no injection and leaves contact null, so getContact returns null until
        // resolveContact is called.
        this.address = groupChatId;
        this.contact = null;
        this.lookupName = "";
        this.content = content;
        this.timestamp = timestamp;
        this.packetId = packetId;
        this.delivered = delivered;
        this.deliveryTimestamp = deliveryTimestamp;
        this.outgoing = true;
        this.groupMessage = isGroupMessage;
        this.messageType = messageType;
    }

    /* Constructor for new outgoing group message */
    public ChatMessage(String lookupName, String groupChatId, String content, String packetId, int messageType) {
        this.address = groupChatId;
        this.contact = null;
        this.lookupName = lookupName;
        this.content = content;
        this.packetId = packetId;
        this.delivered = false;
        this.outgoing = true;
        this.groupMessage = true;
        // Stamped with the current wall-clock time in milliseconds when the object is built.
        this.timestamp = System.currentTimeMillis();
        this.messageType = messageType;
    }

    /* Constructor for incoming message */
    public ChatMessage(String packetId, String address, String lookupName, String content, long timestamp, boolean seen, boolean isGroupMessage, int messageType) {
        (ComponentHolder.INSTANCE.getComponent()).inject(this);
        this.packetId = packetId;
        this.address = address;
        this.lookupName = lookupName;
        this.content = content;
        this.timestamp = timestamp;
        this.seen = seen;
        this.outgoing = false;
        this.groupMessage = isGroupMessage;
        this.messageType = messageType;
        // Runs last so that lookupName, address and groupMessage are already set, and relies on
        // the injection done at the top of this constructor.
        resolveContact();
    }

    /* Constructor for incoming message */
    public ChatMessage(Contact contact, String content, long timestamp, boolean seen, int messageType) {
        // A null contact throws NullPointerException here. The address is copied from the
        // contact's number.
        this.address = contact.getNumber();
        this.contact = contact;
        this.lookupName = "";
        this.content = content;
        this.timestamp = timestamp;
        this.seen = seen;
        this.outgoing = false;
        this.groupMessage = false;
        this.messageType = messageType;
    }

    /* Constructor for new outgoing message */
    public ChatMessage(Contact contact, String content, String packetId, int messageType) {
        this.address = contact.getNumber();
        this.contact = contact;
        this.lookupName = "";
        this.content = content;
        this.packetId = packetId;
        this.delivered = false;
        this.outgoing = true;
        this.groupMessage = false;
        this.timestamp = System.currentTimeMillis();
        this.messageType = messageType;
    }

    public String getAddress() {
        return address;
    }

    public Contact getContact() {
        return contact;
    }

    public String getContent() {
        return content;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    public String getFormattedTimestamp() {
        return DateFormatter.formatTimestamp(timestamp);
    }

    public boolean isDelivered() {
        return delivered;
    }

    public String getPacketId() {
        return packetId;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void markDelivered() {
        delivered = true;
    }

    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public void setDeliveryTimestamp(long deliveryTimestamp) {
        this.deliveryTimestamp = deliveryTimestamp;
    }

    public String getFormattedDeliveryTimestamp() {
        return DateFormatter.formatTimestamp(deliveryTimestamp);
    }

    public boolean isSeen() {
        return seen;
    }

    public String getLookupName() {
        return lookupName;
    }

    public boolean isGroupMessage() {
        return groupMessage;
    }

    public int getMessageType() {
        return messageType;
    }

    /* message types 3 to 6 are call events */
    public boolean isCallEvent() {
        // Example: messageType 4 gives true, while 2 or 7 give false.
        return messageType == 3 || messageType == 4 || messageType == 5 || messageType == 6;
    }

    /**
     * Group messages are looked up by the sender's lookup name, and others by address. On
     * ContactManagerException the code falls back to getContactOrUnknown and marks the result
     * unknown. Either way the contact field is replaced.
     */
    public void resolveContact() {
        // Lets messages built by constructors that skip injection still resolve, since the lookup
        // below needs both contactManager and context.
        if (this.contactManager == null) {
            ComponentHolder.INSTANCE.getComponent().inject(this);
        }

        if (this.groupMessage) {
            try {
                contact = contactManager.getContact(this.lookupName);
            } catch (ContactManagerException unused) {
                contact = contactManager.getContactOrUnknown(this.lookupName);
                contact.setUnknown(true);

                // When the fallback only carries the generic unknown label from resources, the
                // sender's lookup name is shown instead, so different unknown group members keep
                // distinct names.
                if (contact.getDisplayName().equals(context.getString(R.string.unknown))) {
                    contact.setDisplayName(this.lookupName);
                    contact.setUnknown(true);
                }
            }
        } else {
            try {
                contact = contactManager.getContact(this.address);
            } catch (ContactManagerException unused) {
                contact = contactManager.getContactOrUnknown(this.address);
                contact.setUnknown(true);
            }
        }
    }
}
