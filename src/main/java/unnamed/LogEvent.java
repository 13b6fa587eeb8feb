package unnamed;

/**
 * One entry of the incident log, as written by {@link Logger#wtf} and listed by the incident log
 * screen. Stored in the message database as a {@link LogMessageEntry}.
 */
public class LogEvent {

    private final String title;
    private final String message;
    private final long timestamp;
    private final boolean seen;
    private final int id;

    /**
     * A new, unseen event happening now. The title is the logging group (tag), the message the
     * logged text. The id stays 0 until the database assigns one.
     */
    public LogEvent(String title, String message) {
        this(message, title, System.currentTimeMillis(), false, 0);
    }

    /**
     * An event read back from the database. Note the argument order: message comes before title.
     */
    public LogEvent(String message, String title, long timestamp, boolean seen, int id) {
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.seen = seen;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSeen() {
        return seen;
    }

    public int getId() {
        return id;
    }
}
