package unnamed;

import java.net.DatagramSocket;

/**
 * The media path ICE settled on for one stream (audio or video): the local RTP and RTCP sockets
 * of the selected candidate pairs and the remote addresses they talk to. A component without a
 * selected pair leaves its socket null and its port 0.
 */
public class CallSession
{
    private final DatagramSocket rtpSocket;
    private final DatagramSocket rtcpSocket;
    private final String remoteRtpHost;
    private final int remoteRtpPort;
    private final String remoteRtcpHost;
    private final int remoteRtcpPort;

    public CallSession(DatagramSocket rtpSocket, DatagramSocket rtcpSocket, String remoteRtpHost, int remoteRtpPort,
                       String remoteRtcpHost, int remoteRtcpPort)
    {
        this.rtpSocket = rtpSocket;
        this.rtcpSocket = rtcpSocket;
        this.remoteRtpHost = remoteRtpHost;
        this.remoteRtpPort = remoteRtpPort;
        this.remoteRtcpHost = remoteRtcpHost;
        this.remoteRtcpPort = remoteRtcpPort;
    }

    public DatagramSocket getRtpSocket()
    {
        return rtpSocket;
    }

    public DatagramSocket getRtcpSocket()
    {
        return rtcpSocket;
    }

    public String getRemoteRtpHost()
    {
        return remoteRtpHost;
    }

    public int getRemoteRtpPort()
    {
        return remoteRtpPort;
    }

    public String getRemoteRtcpHost()
    {
        return remoteRtcpHost;
    }

    public int getRemoteRtcpPort()
    {
        return remoteRtcpPort;
    }

    /**
     * True when ICE produced an RTP socket and a remote RTP address for this stream.
     */
    public boolean isUsable()
    {
        return rtpSocket != null && remoteRtpHost != null && !remoteRtpHost.isEmpty() && remoteRtpPort > 0;
    }

    /**
     * The remote end as the RTP session's participant. Without an RTCP address RTCP goes to the
     * RTP host, one port up.
     */
    public RtpListener toRtpListener()
    {
        String rtcpHost = (remoteRtcpHost == null || remoteRtcpHost.isEmpty()) ? remoteRtpHost : remoteRtcpHost;
        int rtcpPort = (remoteRtcpPort > 0) ? remoteRtcpPort : remoteRtpPort + 1;
        return new RtpListener(remoteRtpHost, remoteRtpPort, rtcpPort);
    }
}
