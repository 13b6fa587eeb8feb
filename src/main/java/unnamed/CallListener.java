package unnamed;

/**
 * Call events of the SIP layer. SipManager and IceSession raise the call outcomes, CallManager
 * the remote camera and connection events, and CallController hands each of them on to the call
 * screen (AudioLevelListener) or, for incoming calls, to the text listener that opens that screen.
 */
public interface CallListener
{
    /**
     * An INVITE was accepted for ringing. number is the caller's number.
     */
    void onIncomingCall(String number);

    /**
     * An INVITE was refused with 488 because its MIKEY message could not be validated.
     */
    void onIncomingCallRejected(String number);

    /**
     * 180 Ringing for our INVITE.
     */
    void onRinging();

    /**
     * The call is up: the 200 for our INVITE was acknowledged, or the ACK for our 200 arrived.
     */
    void onCallEstablished();

    /**
     * The caller cancelled the incoming call before it was answered.
     */
    void onCallCancelled();

    /**
     * The other side hung up (BYE).
     */
    void onCallEnded();

    void onCallFailed();

    /**
     * 403 for our INVITE.
     */
    void onCallForbidden();

    /**
     * 404 or 480 for our INVITE.
     */
    void onCalleeUnavailable();

    /**
     * 408 for our INVITE.
     */
    void onCallTimeout();

    /**
     * 420 Bad Extension for our INVITE.
     */
    void onBadExtension();

    /**
     * 477 Send Failed for our INVITE.
     */
    void onSendFailed();

    /**
     * 486 Busy Here for our INVITE.
     */
    void onBusy();

    /**
     * 488 for our INVITE: the other side could not validate our MIKEY message.
     */
    void onNotAcceptableHere();

    /**
     * 603 Decline for our INVITE.
     */
    void onCallDeclined();

    /**
     * ICE found no candidate pair for a media component.
     */
    void onIceFailed();

    /**
     * ICE has chosen the media path of every component: the call's audio and video go over these
     * sockets and addresses.
     */
    void onMediaReady(CallSession audio, CallSession video);

    /**
     * Video frames from the other side started arriving.
     */
    void onRemoteCameraOn();

    /**
     * Video frames from the other side stopped arriving.
     */
    void onRemoteCameraOff();

    /**
     * The network went away during a call.
     */
    void onConnectionLost();

    /**
     * The call has been wound up and no other call is going on.
     */
    void onCallIdle();
}
