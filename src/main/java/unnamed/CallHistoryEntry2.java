/*
 * Holds one call history record: either a one-to-one call tied to a contact, or a group call
 * described by a subject and a comma-separated list of numbers. The group constructor splits that
 * list into groupNumbers and leaves remoteContact null. The contact constructor leaves
 * groupNumbers empty and sets the subject and concatenated numbers to empty strings. Missed-call
 * text and stacked timestamps stay mutable after construction, while everything else is fixed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public class CallHistoryEntry2 {

    /**
     * Starts empty, and only the group constructor replaces it, so one-to-one entries keep an
     * empty list.
     */
    private ArrayList<String> groupNumbers = new ArrayList<>();
    private String missedCalls = "";
    /**
     * Extra timestamps folded into this entry, kept in insertion order without duplicates.
     */
    private ArrayList<Long> stackedTimestamps = new ArrayList<>();

    private final boolean groupCall;
    private final Contact remoteContact;
    private final long callDurationMilliseconds;
    private final EventType eventType;
    private final long timestamp;
    private final String concatenatedGroupNumbers;
    private final String groupSubject;

    public CallHistoryEntry2(String groupSubject, String concatenatedGroupNumbers, long callDurationMilliseconds, EventType eventType, long timestamp) {
        this.remoteContact = null;
        this.callDurationMilliseconds = callDurationMilliseconds;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.concatenatedGroupNumbers = concatenatedGroupNumbers;
        // Needs a non-null string, since parseGroupNumbers calls replace on it straight away.
        this.groupNumbers = parseGroupNumbers(concatenatedGroupNumbers);
        this.groupSubject = groupSubject;
        this.groupCall = true;
    }

    public CallHistoryEntry2(Contact remoteContact, long callDurationMilliseconds, EventType eventType, long timestamp) {
        this.remoteContact = remoteContact;
        this.callDurationMilliseconds = callDurationMilliseconds;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.concatenatedGroupNumbers = "";
        this.groupSubject = "";
        this.groupCall = false;
    }

    public Contact getRemoteContact() {
        return remoteContact;
    }

    public long getCallDurationMilliseconds() {
        return callDurationMilliseconds;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getConcatenatedGroupNumbers() {
        return concatenatedGroupNumbers;
    }

    /**
     * Hands out the field itself, so a caller's changes to the list alter this entry.
     */
    public ArrayList<String> getGroupNumbers() {
        return groupNumbers;
    }

    public String getGroupSubject() {
        return groupSubject;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    public String getMissedCalls() {
        return missedCalls;
    }

    public void setMissedCalls(String missedCalls) {
        this.missedCalls = missedCalls;
    }

    public void addStackedTimestamp(long timestamp) {
        // The long is boxed and compared by value, so adding the same timestamp twice leaves a
        // single copy.
        if (this.stackedTimestamps.contains(timestamp))
            return;
        this.stackedTimestamps.add(timestamp);
    }

    public ArrayList<Long> getStackedTimestamps() {
        return stackedTimestamps;
    }

    private ArrayList<String> parseGroupNumbers(String concatenatedGroupNumbers) {
        // Example: " 123, 456 ,789," loses its spaces to become "123,456,789,". split then drops
        // the trailing empty piece, giving ["123", "456", "789"]. Input without any comma yields a
        // single-element list.
        concatenatedGroupNumbers = concatenatedGroupNumbers.replace(" ", ""); // remove white-space characters
        concatenatedGroupNumbers = concatenatedGroupNumbers.trim();
        return new ArrayList<>(Arrays.asList(concatenatedGroupNumbers.split(","))); // split by commas
    }

    @Override
    public String toString() {
        return "SQRCallHistoryEntry{" +
                "remoteContact=" + remoteContact +
                ", callDurationMilliseconds=" + callDurationMilliseconds +
                ", eventType=" + eventType +
                ", timestamp=" + timestamp +
                ", concatenatedGroupNumbers='" + concatenatedGroupNumbers + '\'' +
                ", groupNumbers=" + groupNumbers +
                ", groupSubject='" + groupSubject + '\'' +
                ", isGroupCall=" + groupCall +
                ", missedCalls='" + missedCalls + '\'' +
                ", mStackedTimestamps=" + stackedTimestamps +
                '}';
    }


    /* the enum which represents the type of call history entry this is; an incoming call, an outgoing call or a missed call */
    public enum EventType {
        MISSED_CALL, INCOMING_CALL, OUTGOING_CALL
    }
}
