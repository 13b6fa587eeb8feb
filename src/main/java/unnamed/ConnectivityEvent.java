package unnamed;

/**
 * Event posted by {@link NetworkEvents} each time the device's connectivity changes.
 */
public class ConnectivityEvent {
    private final ConnectivityState state;

    public ConnectivityEvent(ConnectivityState state) {
        this.state = state;
    }

    /**
     * The connectivity the device changed to.
     */
    public ConnectivityState getState() {
        return state;
    }
}
