package unnamed;

/**
 * Receives the outcome of the STUN port discovery (StunTests) and the connectivity changes
 * (ConnectivityHandler). NetworkManager.setConnectionEventReceiver sets one object for both.
 */
public interface MediaControls
{
    /**
     * The SIP port discovery could not be set up, or every retry of the discovery failed.
     */
    void startVideo();

    /**
     * The media port discovery could not be set up.
     */
    void stopAudio();

    /**
     * The SIP and media ports were discovered; StunTests' port getters now answer.
     */
    void startAudio();

    /**
     * The network came back.
     */
    void resumeVideo();

    /**
     * The network was lost.
     */
    void pauseVideo();
}
