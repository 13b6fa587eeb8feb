package unnamed;

/**
 * Presence states reported for roster users.
 */
public interface PresenceTypes
{
    enum Status
    {
        ONLINE,
        OFFLINE,
        NOT_IN_LIST,
        UNDEFINED
    }
}
