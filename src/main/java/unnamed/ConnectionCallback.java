package unnamed;

/**
 * Told by XmppManager about its connection: after a login, and when the connection ends on an
 * error. MessagingFacade implements it.
 */
public interface ConnectionCallback
{
    void onAuthenticated();

    void onDisconnected();
}
