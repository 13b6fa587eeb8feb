package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Per-user group state backed by a SharedPreferences file. Subjects, last messages, deleted-group
 * IDs and history-delete times are persisted. Group IDs, admin flags and members are held in memory
 * only and are lost on close or reopen.
 */
public class GroupStore {

    private Context context;
    private SharedPreferences preferences;
    private ArrayList<String> groupIds = new ArrayList<String>();
    private ArrayList<String> deletedGroupIds = new ArrayList<String>();
    private HashMap<String,Boolean> mutedGroups = new HashMap<String,Boolean>();
    private HashMap<String,ArrayList<String>> groupMembers = new HashMap<String,ArrayList<String>>();
    private HashMap<String,String> groupSubjects = new HashMap<String,String>();
    private HashMap<String,ArrayList<String>> groupLastMessages = new HashMap<String,ArrayList<String>>();
    private volatile boolean open = false;

    /**
     * Constructor for GroupStore.
     * @param context The application context.
     */
    public GroupStore(Context context) {
        this.context = context;
    }

    /**
     * Opens GroupStore.
     * @param username Suffix of the name of the SharedPreferences containing group info.
     */
    public synchronized void open(String username) {
        // Each username has its own preferences file, so calling open() with another user reads a
        // separate set of keys. Mode 0 keeps the file private to the app.
        preferences = context.getSharedPreferences("groupsSharedPreferences_"+username, 0);
        groupIds = new ArrayList<String>();
        // Deleted IDs are the only persisted state loaded here. Subjects and last messages are
        // read lazily on their first get.
        deletedGroupIds = loadDeletedGroups();
        mutedGroups = new HashMap<String, Boolean>();
        groupMembers = new HashMap<String,ArrayList<String>>();
        groupSubjects = new HashMap<String,String>();
        groupLastMessages = new HashMap<String,ArrayList<String>>();
        open = true;
    }

    /**
     * Close GroupStore.
     */
    public synchronized void close() {
        // Only in-memory state is reset; the preferences file keeps its contents. With preferences
        // null, any method that reads or writes preferences throws NullPointerException until
        // open() is called again.
        groupIds = new ArrayList<String>();
        deletedGroupIds = new ArrayList<String>();
        mutedGroups = new HashMap<String, Boolean>();
        groupMembers = new HashMap<String,ArrayList<String>>();
        preferences = null;
        groupSubjects = new HashMap<String,String>();
        groupLastMessages = new HashMap<String,ArrayList<String>>();
        open = false;
    }

    /**
     * Is GroupStore open?
     */
    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * Set group IDs.
     * @param groupIds The group IDs to set.
     */
    public synchronized void setGroupIds(ArrayList<String> groupIds) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to that
        // list show up here.
        this.groupIds = groupIds;
    }

    /**
     * Add a group to the group IDs array.
     * @param groupId The group ID to add to the groups.
     */
    public synchronized void addGroup(String groupId) {
        // Keeps groupIds free of duplicates.
        if (!groupIds.contains(groupId)) {
            groupIds.add(groupId);
        }
    }

    /**
     * Does groups array contain group?
     * @param  groupId ID of group to be checked.
     * @return Result of whether or not group is in array.
     */
    public synchronized boolean containsGroup(String groupId) {
        return groupIds.contains(groupId);
    }

    /**
     * Sets whether the user owns (administers) a group.
     * @param groupId ID of group.
     * @param admin Bool value for whether the user is the group's admin.
     */
    public synchronized void setAdmin(String groupId, boolean admin) {
        mutedGroups.put(groupId, admin);
    }

    /**
     * Is the user the admin of a group?
     * @param groupId ID of group to be checked.
     */
    public synchronized boolean isAdmin(String groupId) {
        // A group with no entry counts as not administered. The null check prevents unboxing a
        // missing Boolean.
        return (mutedGroups.get(groupId)!=null && mutedGroups.get(groupId));
    }

    /**
     * Set group members.
     * @param groupId ID of group that the members belong to.
     * @param members Array of group member usernames.
     */
    public synchronized void setMembers(String groupId, ArrayList<String> members) {
        groupMembers.put(groupId, members);
    }

    /**
     * Get group members.
     * @param groupId ID of group to check members of.
     * @return ArrayList of group members.
     */
    public synchronized ArrayList<String> getMembers(String groupId) {
        // Returns null for a group whose members were never set.
        return groupMembers.get(groupId);
    }

    /**
     * Sets the group subject.
     * @param groupId ID of group that has a new subject.
     * @param subject New subject of group.
     */
    public synchronized void setSubject(String groupId, String subject) {
        groupSubjects.put(groupId,subject);
        // Keys are groupId, a fixed separator and a field name, so each group has its own subject
        // and lastMessages entries in the same file.
        preferences.edit().putString(groupId+"‚‗‚subject",subject).apply();
    }

    /**
     * Returns group subject.
     * @param groupId Group that the subject belongs to.
     * @return String for the subject.
     */
    public synchronized String getSubject(String groupId) {
        String subject;
        if (groupSubjects.containsKey(groupId)) {
            subject = groupSubjects.get(groupId);
        } else {
            subject = preferences.getString(groupId+"‚‗‚subject","");
            // A stored empty subject is not cached, so the next call reads preferences again.
            if (!subject.equals("")) groupSubjects.put(groupId,subject);
        }
        return subject;
    }

    /**
     * Add last message to group info, keeping at most the last 10 messages.
     * @param groupId ID of group that the message belongs to.
     * @param message Message to be saved.
     */
    public synchronized void addLastMessage(String groupId, String message) {
        ArrayList<String> lastMessages = groupLastMessages.get(groupId);
        if (lastMessages == null) {
            lastMessages = new ArrayList<String>();
        }
        lastMessages.add(message);
        // Capped at 10 entries: adding an 11th drops the oldest, at index 0.
        if (lastMessages.size()>10) lastMessages.remove(0);
        groupLastMessages.put(groupId, lastMessages);
        // Messages are joined with the same separator the keys use. A message that contains the
        // separator comes back as several entries when read.
        preferences.edit().putString(groupId+"‚‗‚lastMessages", TextUtils.join("‚‗‚", lastMessages.toArray())).apply();
    }

    /**
     * Retrieve the last messages stored for a group.
     * @param groupId messages belong to this group.
     * @return Returns arraylist of the last messages.
     */
    public synchronized ArrayList<String> getLastMessages(String groupId) {
        ArrayList<String> lastMessages;
        if (groupLastMessages.containsKey(groupId)) {
            lastMessages = groupLastMessages.get(groupId);
        } else {
            // TextUtils.split on an empty string returns an empty array. A group with nothing
            // stored therefore yields an empty list, and that empty list is not cached.
            lastMessages = new ArrayList<String>(Arrays.asList(TextUtils.split(preferences.getString(groupId+"‚‗‚lastMessages",""), "‚‗‚")));
            if (lastMessages.size()>0) groupLastMessages.put(groupId, lastMessages);
        }
        return lastMessages;
    }

    /**
     * Remove a group from the groups stored.
     * @param groupId ID of group to remove.
     */
    public synchronized void removeGroup(String groupId) {
        // Clears the ID from the in-memory lists and from the stored deleted list. The subject,
        // last messages and history-delete times stay in preferences.
        groupIds.remove(groupId);
        deletedGroupIds.remove(groupId);
        removeDeletedGroup(groupId);
        mutedGroups.remove(groupId);
        groupMembers.remove(groupId);
    }

    /**
     * Returns a new list of the IDs not marked deleted, in insertion order.
     */
    public synchronized ArrayList<String> getActiveGroupIds() {
        ArrayList<String> activeGroupIds = new ArrayList<String>();
        for(String groupId: groupIds) {
            if (!deletedGroupIds.contains(groupId)) activeGroupIds.add(groupId);
        }
        return activeGroupIds;
    }

    public synchronized void markAllGroupsDeleted() {
        // The time is recorded even when every group was already marked deleted.
        recordHistoryDelete();
        for (String groupId : groupIds) {
            if (!deletedGroupIds.contains(groupId)) {
                deletedGroupIds.add(groupId);
                // Each ID is saved separately, and each save reads and rewrites the whole stored
                // list.
                saveDeletedGroup(groupId);
            }

        }
    }

    public synchronized void markGroupDeleted(String groupId) {
        // The time is recorded on every call, so repeating the call moves it forward even if the
        // group was already marked deleted.
        recordGroupHistoryDelete(groupId);
        if (!deletedGroupIds.contains(groupId)) {
            deletedGroupIds.add(groupId);
            saveDeletedGroup(groupId);
        }
    }

    /**
     * Works on the stored string, not the in-memory list. The two stay in step only while changes
     * go through this class.
     */
    private synchronized void saveDeletedGroup(String groupId) {
        String deletedGroupIdsString = preferences.getString("deletedRooms","");
        ArrayList<String> deletedGroupIds = new ArrayList<String>(Arrays.asList(TextUtils.split(deletedGroupIdsString, "‚‗‚")));
        if (!deletedGroupIds.contains(groupId)) {
            deletedGroupIds.add(groupId);
            preferences.edit().putString("deletedRooms", TextUtils.join("‚‗‚", deletedGroupIds.toArray())).apply();
        }
    }

    public synchronized void removeDeletedGroup(String groupId) {
        String deletedGroupIdsString = preferences.getString("deletedRooms","");
        ArrayList<String> deletedGroupIds = new ArrayList<String>(Arrays.asList(TextUtils.split(deletedGroupIdsString, "‚‗‚")));
        if (deletedGroupIds.contains(groupId)) {
            deletedGroupIds.remove(groupId);
            preferences.edit().putString("deletedRooms", TextUtils.join("‚‗‚", deletedGroupIds.toArray())).apply();
        }
    }

    private synchronized ArrayList<String> loadDeletedGroups() {
        // A missing or empty key gives an empty list.
        String deletedGroupsString = preferences.getString("deletedRooms","");
        return new ArrayList<String>(Arrays.asList(TextUtils.split(deletedGroupsString, "‚‗‚")));
    }

    public synchronized Long getLastHistoryDelete() {
        // 0 means no delete has been recorded.
        return preferences.getLong("lastHistoryDelete", 0);
    }

    private synchronized void recordHistoryDelete() {
        preferences.edit().putLong("lastHistoryDelete", System.currentTimeMillis()).apply();
    }

    public synchronized Long getGroupLastHistoryDelete(String groupId) {
        return preferences.getLong("lastHistoryDelete_"+groupId, 0);
    }

    private synchronized void recordGroupHistoryDelete(String groupId) {
        preferences.edit().putLong("lastHistoryDelete_"+groupId, System.currentTimeMillis()).apply();
    }

}
