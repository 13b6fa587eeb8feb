/*
 * Maps a call event to a database row and back. The constructor that takes a call event injects
 * the contact store, then copies the group flag, duration, event type, timestamp and subject. It
 * stores either the remote party's number or the joined group numbers in one identifier column.
 * toCallRecord reverses this: it resolves a one-to-one call's number through the contact store,
 * and it rebuilds a group call record from the subject and the joined numbers.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import javax.inject.Inject;
import com.mivetor.anchor.messagingPresence.exception.ContactManagerException;

/**
 * Basic data structure class for reading/writing
 * call history entries from/to the database.
 */
@DatabaseTable(tableName = "call_history_entries")
public class CallHistoryEntry {

    /**
     * Set by the component's inject call in each constructor. toCallRecord reads it for one-to-one
     * rows, so injection must happen before that call.
     */
    @Inject
    ContactManager contactStore;

    @DatabaseField(canBeNull = false, columnName = "IsGroupCall")
    private boolean isGroupCall;

    /**
     * Holds the remote number for a one-to-one call, or the concatenated group numbers for a group
     * call. isGroupCall decides which reading applies.
     */
    @DatabaseField(canBeNull = false, columnName = "b")
    private String identifier;

    @DatabaseField(canBeNull = false, columnName = "c")
    private long duration;

    @DatabaseField(canBeNull = false, columnName = "d")
    private CallHistoryEntry2.EventType callType;

    @DatabaseField(canBeNull = false, columnName = "Timestamp")
    private long timestamp;

    @DatabaseField(canBeNull = false, columnName = "GroupSubject")
    private String groupSubject;

    /**
     * ORMLite builds rows it reads through this no-argument constructor. It still injects, so
     * contactStore is set on loaded rows.
     */
    public CallHistoryEntry() {
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public CallHistoryEntry(CallHistoryEntry2 callEvent) {

        ComponentHolder.INSTANCE.getComponent().inject(this);
        this.isGroupCall = callEvent.isGroupCall();
        if (!isGroupCall) {
            identifier = callEvent.getRemoteContact().getNumber();
        } else {
            identifier =  callEvent.getConcatenatedGroupNumbers();
        }
        duration = callEvent.getCallDurationMilliseconds();
        callType = callEvent.getEventType();
        timestamp = callEvent.getTimestamp();
        groupSubject = callEvent.getGroupSubject();


    }

    public CallHistoryEntry2 toCallRecord() {
        if (!isGroupCall) {
            Contact remoteContact;
            try {
                remoteContact = contactStore.getContact(identifier);
            } catch (ContactManagerException e) {
                // If the lookup throws, the code falls back to getContactOrUnknown and flags the
                // result unknown, so a failed lookup still yields a record.
                remoteContact = contactStore.getContactOrUnknown(identifier);
                remoteContact.setUnknown(true);
            }
            return new CallHistoryEntry2(remoteContact, duration, callType, timestamp);
        } else {
            // Group rows have no contact; the record is rebuilt from the stored subject and joined
            // numbers.
            return new CallHistoryEntry2(groupSubject, identifier, duration, callType, timestamp);
        }
    }

}
