/*
 * Holds two flags fixed at construction, running and online; isFullyOnline is true only when both
 * are true.
 */
package unnamed;

public class StatusFlags {
    private final String tag = getClass().getSimpleName();
    private final Logger helper = new AndroidLogger();

    private boolean running = false;
    private boolean online = false;

    public StatusFlags(boolean running, boolean online) {
        this.running = running;
        this.online = online;
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean isOnline() {
        return this.online;
    }

    public boolean isFullyOnline() { return this.online && this.running; }
}
