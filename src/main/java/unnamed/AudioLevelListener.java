package unnamed;

/**
 * What the call screen hears about the call it shows. CallController calls these as the SIP and
 * media events come in; the screen is set with CallController.setCallListener.
 */
public interface AudioLevelListener
{
    void onCallEstablished();

    void onCallCancelled();

    void onUnauthorised();

    void onRemoteCameraOn();

    void onRemoteCameraOff();

    void onError();

    void onRemoteHangup();

    void onRemoteRinging();

    void onConnectionLost();

    void onIceOrSipFailed();

    void onNoSuchUser();

    void onRemoteBusy();

    void onIdentityUnverified();

    void onMikeyUnvalidated();

    /**
     * The call attempt failed in a way worth dialling again.
     */
    void onRetryCall();

    /**
     * As onRetryCall, after the other side refused an extension of our request.
     */
    void onRetryCallFallback();

    void onRemoteTimeout();

    void onRemoteRejected();
}
