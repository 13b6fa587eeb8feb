/*
 * Database row for a stored chat message, mapped to the messages table through ORMLite
 * annotations. The full constructor builds new rows for writing. toChatMessage rebuilds the
 * in-memory message, choosing the outgoing or incoming ChatMessage constructor by the outgoing
 * flag.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "messages")
public class Message2 {
    /**
     * The columnName values define the stored schema: renaming a Java field is harmless, but
     * changing a columnName stops existing rows from mapping onto it.
     */
    @DatabaseField(canBeNull = false, columnName = "g", maxForeignAutoRefreshLevel = -1)
    private boolean outgoing = false;

    @DatabaseField(canBeNull = true, columnName = "DeliveryStatus", maxForeignAutoRefreshLevel = -1)
    private boolean delivered = false;

    @DatabaseField(canBeNull = false, columnName = "MessageSeen", maxForeignAutoRefreshLevel = -1)
    private boolean seen = true;


    @DatabaseField(canBeNull = false, columnName = "MessageType", maxForeignAutoRefreshLevel = -1, defaultValue = "0")
    private int messageType = 0;


    @DatabaseField(canBeNull = false, columnName = "DeliveryTimestamp", maxForeignAutoRefreshLevel = -1, defaultValue = "0")
    private long deliveryTimestamp = 0;

    @DatabaseField(canBeNull = false, columnName = "ChatID", maxForeignAutoRefreshLevel = -1)
    private String chatId;/* which chat does this message belong to? */

    /**
     * Declared not null, so one-to-one messages still need a value here, such as an empty string,
     * before they are inserted.
     */
    @DatabaseField(canBeNull = false, columnName = "GroupMessageSenderUsername", maxForeignAutoRefreshLevel = -1)
    private String groupSenderUsername;

    @DatabaseField(canBeNull = false, columnName = "e", maxForeignAutoRefreshLevel = -1)
    private String content;

    @DatabaseField(canBeNull = false, columnName = "Timestamp", maxForeignAutoRefreshLevel = -1)
    private long timestamp;

    /**
     * One of only two nullable columns, the other being DeliveryStatus.
     */
    @DatabaseField(canBeNull = true, columnName = "MessagePacketId", maxForeignAutoRefreshLevel = -1)
    private String packetId;

    @DatabaseField(canBeNull = false, columnName = "IsGroupMessage", maxForeignAutoRefreshLevel = -1)
    private boolean groupMessage;

    /* Default constructor for ORMLite */

    public Message2() {
    }

    public Message2(String chatId, String groupSenderUsername, String content, long timestamp, boolean outgoing, boolean delivered, long deliveryTimestamp, String packetId, boolean seen, boolean groupMessage, int messageType) {
        this.chatId = chatId;
        this.groupSenderUsername = groupSenderUsername;
        this.content = content;
        this.timestamp = timestamp;
        this.outgoing = outgoing;
        this.delivered = delivered;
        this.packetId = packetId;
        this.seen = seen;
        this.groupMessage = groupMessage;
        this.messageType = messageType;
        this.deliveryTimestamp = deliveryTimestamp;
    }

    /* Converts this stored message to a ChatMessage */

    public ChatMessage toChatMessage() {
        // Outgoing rows use the constructor that skips injection and contact lookup and does not
        // carry seen or groupSenderUsername. Incoming rows use the injecting constructor, which
        // resolves the contact immediately and does not carry delivered or deliveryTimestamp.
        return outgoing ? new ChatMessage(chatId, content, timestamp, packetId, delivered, deliveryTimestamp, groupMessage, messageType) : new ChatMessage(packetId, chatId, groupSenderUsername, content, timestamp, seen, groupMessage, messageType);

    }

    public boolean isGroupMessage() {
        return this.groupMessage;
    }

    public String getChatId() {
        return this.chatId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSeen() {
        return this.seen;
    }

    public long getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

}
