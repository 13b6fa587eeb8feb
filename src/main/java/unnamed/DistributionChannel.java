package unnamed;

/**
 * Channel through which the app was installed, derived from the installer package name.
 */
public enum DistributionChannel {
    DEVELOPER(1), USER_SIDELOAD(2), TEST_DISTRIBUTION(3), APP_STORE(4);

    private final int code;

    private DistributionChannel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // This prints the numeric code, so APP_STORE prints "4" rather than its name.
        return Integer.toString(code);
    }

    public static DistributionChannel fromInstaller(String installer) {
        // Calling equals on the literal handles a null installer. Any other non-null installer
        // counts as APP_STORE.
        if ("io.crash.air".equals(installer)) return TEST_DISTRIBUTION;
        else if (installer == null) return DEVELOPER;
        else return APP_STORE;
    }

}
