package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class that holds information about a room, either a group or a direct one.
 */
public class RoomInfo {

    private Contact contact;

    private final String identifier;
    private String groupId;
    private String groupSubject;
    private boolean participantsLoaded = false;
    private String participantsJoined;
    private ArrayList<String> participants = new ArrayList<String>();
    private final boolean seen;
    private long startTime;
    private final long unreadCount;

    /**
     * Constructor for a group RoomInfo.
     * @param groupId ID of the group.
     * @param groupSubject Subject of the group.
     * @param participants Participating users in the group.
     * @param seen Was the room's latest message seen?
     * @param startTime Start time for the group.
     */
    public RoomInfo(
            String groupId,
            String groupSubject,
            ArrayList<String> participants,
            boolean seen,
            long startTime,
            long unreadCount) {
        // A group room has an empty identifier; equality for groups uses groupId instead.
        identifier = "";
        this.seen = seen;
        this.startTime = startTime;
        this.unreadCount = unreadCount;
        this.groupId = groupId;
        this.groupSubject = groupSubject;
        // The stored list is parsed back from the joined string, so it is not the list the caller
        // passed in.
        this.participantsJoined = ContactNameResolver.joinNamesSafe(participants);
        this.participants = parseParticipants(participantsJoined);
        // Only this constructor sets the flag, and equals uses it to choose which ID to compare.
        participantsLoaded = true;
    }

    /**
     * Constructor for a direct call RoomInfo.
     * @param contact Identifier of the user the room is with.
     * @param seen Was the room's latest message seen?
     * @param startTime Start time for the group.
     */
    public RoomInfo(
            String contact,
            boolean seen,
            long startTime,
            long unreadCount) {
        // A direct room leaves groupId, subject and participantsJoined null, and participants
        // empty.
        this.identifier = contact;
        this.seen = seen;
        this.startTime = startTime;
        this.unreadCount = unreadCount;
    }

    public Contact getContact() { return contact; }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Gets the identifier of the remote party of a direct room; empty for a group room.
     * @return Identifier of the remote party.
     */
    public String getIdentifier() { return identifier; }

    public String getGroupId() {
        return groupId;
    }

    public String getSubject() { return groupSubject; }

    public String getParticipantsJoined() { return participantsJoined; }

    public boolean isParticipantsLoaded() { return participantsLoaded; }

    public boolean isSeen() { return seen; }

    public long getStartTime() { return startTime; }

    public long getUnreadCount() { return unreadCount; }

    public ArrayList<String> getParticipants() { return participants; }

    /**
     * Method to split the concatenated participants online into an array.
     * @param participantsJoined Participants in group chat joined by commas.
     * @return ArrayList of usernames.
     */
    private ArrayList<String> parseParticipants(String participantsJoined) {
        // Removes every space, not only those at the ends. For example, "a b, c" gives ["ab",
        // "c"], and an empty string gives one empty entry.
        ArrayList<String> participantsArray = new ArrayList<String>(
                Arrays.asList(
                        participantsJoined.replace(" ","").trim().split(",")));
        return participantsArray;
    }

    /**
     * Using ID of group conversation to ensure unqiueness between conversations.
     * @param object Object to be compared - should be another RoomInfo.
     * @return true or false regarding if the rooms are equivalent.
     */
    @Override
    public boolean equals(Object object) {
        // Both rooms must be of the same kind. Group-constructor rooms then match on groupId, and
        // direct rooms match on identifier. Start time, unread count and seen must also be equal.
        boolean sameIds = false;
        if (object != null && object instanceof RoomInfo) {
            RoomInfo roomInfo = (RoomInfo) object;
            if (roomInfo.isParticipantsLoaded()) {
                sameIds = (this.participantsLoaded == roomInfo.isParticipantsLoaded() && groupId != null && groupId.equals(roomInfo.getGroupId()) && startTime == roomInfo.getStartTime() && seen == roomInfo.isSeen() && unreadCount == roomInfo.getUnreadCount());
            } else {
                sameIds = (this.participantsLoaded == roomInfo.isParticipantsLoaded() && identifier != null && identifier.equals(roomInfo.getIdentifier()) && startTime == roomInfo.getStartTime() && seen == roomInfo.isSeen() && unreadCount == roomInfo.getUnreadCount());
            }
        }
        return sameIds;
    }

    @Override
    public int hashCode() {
        String id = participantsLoaded ? groupId : identifier;
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (participantsLoaded ? 1 : 0);
        result = 31 * result + (seen ? 1 : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (unreadCount ^ (unreadCount >>> 32));
        return result;
    }

}
