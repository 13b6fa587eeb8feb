package unnamed;

/**
 * Told when the user closes a tutorial overlay, so the screen can lift its dimming and enable its
 * input again.
 */
public interface TutorialCallback {
    void onTutorialDismissed();
}
