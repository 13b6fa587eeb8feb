package unnamed;

/**
 * The kinds of identifier that a {@link DeviceInfoProvider} reports.
 */
public final class DeviceIdentifiers {

    private DeviceIdentifiers() {
    }

    /**
     * No class in the app provides device identifiers, so no kind is named yet.
     */
    public enum DeviceIdentifierType {
    }
}
