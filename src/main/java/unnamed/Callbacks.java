package unnamed;

/**
 * Contract class for completion and hide callbacks
 */
public interface Callbacks {
    /**
     * This interface fixes no order between the two calls.
     */
    void onComplete();

    void onHide();
}
