package unnamed;

/**
 * Contract class for message view
 */
public interface MessageView {
    /**
     * Displays message
     *
     * @param content Message content
     * @param error Whether or not message is an error
     */
    void showMessage(String content, boolean error);

    /**
     * Displays progress
     */
    void showProgress();

    /**
     * Hides progress
     */
    void hideProgress();
}
