package unnamed;

/**
 * Changes of the session's connection state, as ConnectionManager reports them to the screen in
 * front (BaseActivity registers itself while resumed). Calls may come from any thread.
 */
public interface ConnectionStatusListener {
    /** The session is connected and logged in. */
    void onConnected();

    /** A connection attempt has started. */
    void onConnecting();

    /** An established connection was closed or lost. */
    void onConnectionLost();

    /** A connection attempt failed, or the retries after a loss ran out. */
    void onConnectionFailed();

    /** A new connection attempt follows shortly. */
    void onConnectionRetry();

    /** The back end no longer accepts this app version. */
    void onVersionUnsupported();
}
