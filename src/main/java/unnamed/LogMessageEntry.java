/*
 * Row type for log messages. toLogEntry copies the columns and the generated row ID into a
 * LogEvent.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;

public class LogMessageEntry {

    /**
     * The database assigns this on insert. It stays 0 on an entry built with the four-argument
     * constructor until that entry is stored.
     */
    @DatabaseField(generatedId = true)
    private int databaseId;

    @DatabaseField(canBeNull = false, columnName = "LogMessageTitle")
    private String title;

    @DatabaseField(canBeNull = false, columnName = "LogMessage")
    private String message;

    @DatabaseField(canBeNull = false, columnName = "Timestamp")
    private long timestamp;

    @DatabaseField(canBeNull = false, columnName = "LogMessageSeen")
    private boolean logMessageSeen = false;

    /**
     * ORMLite builds rows it reads through this no-argument constructor.
     */
    public LogMessageEntry() {}

    public LogMessageEntry(String title, String message, long timestamp, boolean logMessageSeen) {
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.logMessageSeen = logMessageSeen;
    }

    public LogEvent toLogEntry() {
        // LogEvent takes the message before the title, the reverse of this class's constructor.
        return new LogEvent(message, title, timestamp, logMessageSeen, databaseId);
    }

}
