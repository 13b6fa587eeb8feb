package unnamed;

import java.net.InetSocketAddress;

/**
 * The far end of an RTP session: where RtpSession sends to, and the sender named with every frame
 * handed to RtpReceiver.onFrame. The synchronisation source is learnt from the first packet that
 * arrives from it.
 */
public class RtpListener
{
    private final InetSocketAddress rtpAddress;
    private final InetSocketAddress rtcpAddress;
    private volatile long ssrc = -1;

    public RtpListener(String host, int rtpPort, int rtcpPort)
    {
        this.rtpAddress = new InetSocketAddress(host, rtpPort);
        this.rtcpAddress = new InetSocketAddress(host, rtcpPort);
    }

    public InetSocketAddress getRtpAddress()
    {
        return rtpAddress;
    }

    public InetSocketAddress getRtcpAddress()
    {
        return rtcpAddress;
    }

    /**
     * -1 until the first packet from this participant has been received.
     */
    public long getSsrc()
    {
        return ssrc;
    }

    void setSsrc(long ssrc)
    {
        this.ssrc = ssrc;
    }

    @Override
    public String toString()
    {
        return "RtpListener{rtp=" + rtpAddress + ", rtcp=" + rtcpAddress + ", ssrc=" + ssrc + '}';
    }
}
