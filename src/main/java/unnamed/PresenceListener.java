package unnamed;

/**
 * Told by MessagingFacade when a roster user's presence changes.
 */
public interface PresenceListener
{
    void onPresenceChanged(String user, PresenceTypes.Status status);
}
