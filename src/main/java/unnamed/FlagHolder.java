package unnamed;

/**
 * Holds the state of a flag
 */
public class FlagHolder {
    private boolean enabled;
    /**
     * Mode stays 0 unless the two-argument constructor or setMode sets it.
     */
    private int mode = 0;

    /**
     * Constructor
     *
     * @param enabled State
     */
    public FlagHolder(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Constructor
     *
     * @param enabled State
     * @param mode    Mode
     */
    public FlagHolder(boolean enabled, int mode) {
        setEnabled(enabled);
        setMode(mode);
    }

    /**
     * Gets current state
     *
     * @return Current state
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets current state
     *
     * @param enabled New state
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Gets current mode
     *
     * @return Current mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets current mode
     *
     * @param mode New mode
     */
    public void setMode(int mode) {
        // Any int is accepted, and no range check is made.
        this.mode = mode;
    }
}
