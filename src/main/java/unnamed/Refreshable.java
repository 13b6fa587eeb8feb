package unnamed;

/**
 * Contract class for refreshable properties
 */
public interface Refreshable {
    /**
     * Refreshes the data in the item
     */
    void refresh();
}
