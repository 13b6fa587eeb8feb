package unnamed;

/**
 * Told by RosterSyncManager when a roster user's presence changes. The presence is the name of a
 * PresenceTypes.Status constant, e.g. "ONLINE".
 */
public interface PresenceCallback
{
    void onPresenceUpdate(String user, String presence);
}
