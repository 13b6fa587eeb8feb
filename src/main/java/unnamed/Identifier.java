/*
 * Immutable key/value pair. Its two nested subclasses, Primary and Secondary, add no members but
 * let callers tell the two kinds apart by type.
 */
package unnamed;

public abstract class Identifier {
    private final String key;
    private final String value;

    public static class Primary extends Identifier {
        public Primary(String key, String value) {
            super(key, value);
        }
    }

    public static class Secondary extends Identifier {
        public Secondary(String key, String value) {
            super(key, value);
        }
    }

    public Identifier(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
