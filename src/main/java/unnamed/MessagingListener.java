package unnamed;

/**
 * The connection listener of MessagingFacade. The facade passes each ChatEventListener event on
 * under the same name, and tells of the finished log-in through onLoggedIn.
 */
public interface MessagingListener extends ChatEventListener
{
    /**
     * The XMPP login finished and the roster and chat managers exist.
     */
    void onLoggedIn();
}
