package unnamed;

/**
 * Application side of an RtpSession (jlibrtp's RTPAppIntf).
 */
public interface RtpReceiver
{
    /**
     * A complete frame arrived from the given participant.
     */
    void onFrame(MediaFrame mediaFrame, RtpListener rtpListener);

    /**
     * How many RTP packets make up one frame of the given payload type. The session hands a
     * frame on once it holds that many packets with the same timestamp, or sooner when a packet
     * carries the marker bit.
     */
    int getPayloadType(int payloadType);
}
