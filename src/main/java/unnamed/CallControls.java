package unnamed;

/**
 * Session callbacks of XmppManager. Each runs on a new thread.
 */
public interface CallControls
{
    /**
     * Logged in.
     */
    void startCall();

    /**
     * The connection to the server could not be made.
     */
    void endCall();

    /**
     * The connection was closed or lost.
     */
    void transferCall();

    /**
     * The server rejected the login.
     */
    void resumeCall();

    /**
     * The connection was re-established.
     */
    void holdCall();
}
