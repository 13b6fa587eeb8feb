package org.ice4j.ice.sdp;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;
import org.opentelecoms.javax.sdp.NistSdpFactory;

import unnamed.TransportPairMap;

/**
 * Reads the other side's ICE data out of an SDP: the counterpart of ice4j's IceSdpUtils, which
 * writes our own (ice-ufrag and ice-pwd at session level, a=mid with the stream name, one
 * a=candidate per local candidate, the default candidate in c= and m=, and a=rtcp).
 */
public class SdpUtils {

    /**
     * Gives each stream of the agent named in the SDP (by a=mid, or else by the media type) the
     * remote credentials, its remote candidates and its default remote candidates.
     */
    public static void parseSDP(Agent agent, String sdp) throws Exception {
        SessionDescription sessionDescription = new NistSdpFactory().createSessionDescription(sdp);

        String sessionUfrag = sessionDescription.getAttribute(IceSdpUtils.ICE_UFRAG);
        String sessionPwd = sessionDescription.getAttribute(IceSdpUtils.ICE_PWD);
        Connection sessionConnection = sessionDescription.getConnection();

        Vector<?> mediaDescriptions = sessionDescription.getMediaDescriptions(false);
        if (mediaDescriptions == null)
            return;

        for (Object item : mediaDescriptions) {
            MediaDescription media = (MediaDescription) item;

            String streamName = media.getAttribute(IceSdpUtils.MID);
            if (streamName == null)
                streamName = media.getMedia().getMediaType();

            IceMediaStream stream = agent.getStream(streamName);
            if (stream == null)
                continue;

            String ufrag = media.getAttribute(IceSdpUtils.ICE_UFRAG);
            String pwd = media.getAttribute(IceSdpUtils.ICE_PWD);
            stream.setRemoteUfrag(ufrag != null ? ufrag : sessionUfrag);
            stream.setRemotePassword(pwd != null ? pwd : sessionPwd);

            Vector<?> attributes = media.getAttributes(false);
            if (attributes != null) {
                for (Object attributeItem : attributes) {
                    Attribute attribute = (Attribute) attributeItem;
                    if (CandidateAttribute.NAME.equals(attribute.getName()))
                        addRemoteCandidate(stream, attribute.getValue(), stream.getRemoteUfrag());
                }
            }

            // The default candidates are where media goes before ICE ends: c= with m= for RTP
            // and a=rtcp (or the next port) for RTCP.
            Connection connection = (media.getConnection() != null) ? media.getConnection() : sessionConnection;
            if (connection == null)
                continue;

            int rtpPort = media.getMedia().getMediaPort();
            String rtcpValue = media.getAttribute("rtcp");
            int rtcpPort = (rtcpValue != null) ? Integer.parseInt(new StringTokenizer(rtcpValue).nextToken()) : rtpPort + 1;

            String address = connectionAddress(connection);
            setDefaultRemoteCandidate(stream.getComponent(Component.RTP), address, rtpPort);
            setDefaultRemoteCandidate(stream.getComponent(Component.RTCP), address, rtcpPort);
        }
    }

    /**
     * One a=candidate value: foundation component-id transport priority address port typ type
     * [raddr address rport port] [further name/value pairs].
     */
    private static void addRemoteCandidate(IceMediaStream stream, String value, String ufrag) {
        StringTokenizer tokens = new StringTokenizer(value);
        if (tokens.countTokens() < 8)
            return;

        String foundation = tokens.nextToken();
        int componentId = Integer.parseInt(tokens.nextToken());
        Transport transport = Transport.parse(tokens.nextToken().toLowerCase());
        long priority = Long.parseLong(tokens.nextToken());
        String address = tokens.nextToken();
        int port = Integer.parseInt(tokens.nextToken());
        tokens.nextToken(); // "typ"
        CandidateType type = CandidateType.parse(tokens.nextToken());

        String relatedAddress = null;
        int relatedPort = -1;
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            if (!tokens.hasMoreTokens())
                break;
            String attributeValue = tokens.nextToken();
            if (name.equals("raddr"))
                relatedAddress = attributeValue;
            else if (name.equals("rport"))
                relatedPort = Integer.parseInt(attributeValue);
        }

        Component component = stream.getComponent(componentId);
        if (component == null)
            return;

        RemoteCandidate related = null;
        if (relatedAddress != null && relatedPort != -1)
            related = component.findRemoteCandidate(new TransportAddress(relatedAddress, relatedPort, transport));

        TransportAddress transportAddress = new TransportAddress(address, port, transport);
        // A candidate listed twice is kept once.
        if (component.findRemoteCandidate(transportAddress) != null)
            return;

        component.addRemoteCandidate(new RemoteCandidate(transportAddress, component, type, foundation, priority, related, ufrag));
    }

    /**
     * The address of a c= line. IceSdpUtils (ice4j 1.0 with the NIST SDP bridge) writes media
     * c= lines as "c=IN 192.0.2.2 IP4", address and address type swapped, so an address field
     * that holds the type is read from the other field.
     */
    private static String connectionAddress(Connection connection) throws SdpException {
        String address = connection.getAddress();
        if ("IP4".equalsIgnoreCase(address) || "IP6".equalsIgnoreCase(address))
            return connection.getAddressType();
        return address;
    }

    private static void setDefaultRemoteCandidate(Component component, String address, int port) {
        if (component == null || address == null)
            return;

        RemoteCandidate candidate = component.findRemoteCandidate(new TransportAddress(address, port, Transport.UDP));
        if (candidate != null)
            component.setDefaultRemoteCandidate(candidate);
    }

    /**
     * The default remote address of every stream in the SDP, one entry per stream and component
     * keyed "stream/RTP" and "stream/RTCP" (for example "audio/RTP"). The SDP names only the
     * remote side, so the local address of each pair is null. A malformed media description ends
     * the reading; what was read until then is returned.
     */
    public static TransportPairMap getAllMediaAddressesFromSDP(SessionDescription sdp) {
        TransportPairMap addresses = new TransportPairMap();

        try {
            Connection sessionConnection = sdp.getConnection();
            Vector<?> mediaDescriptions = sdp.getMediaDescriptions(false);
            if (mediaDescriptions == null)
                return addresses;

            for (Object item : mediaDescriptions) {
                MediaDescription media = (MediaDescription) item;
                Connection connection = (media.getConnection() != null) ? media.getConnection() : sessionConnection;
                if (connection == null)
                    continue;

                String streamName = media.getAttribute(IceSdpUtils.MID);
                if (streamName == null)
                    streamName = media.getMedia().getMediaType();

                int rtpPort = media.getMedia().getMediaPort();
                String rtcpValue = media.getAttribute("rtcp");
                int rtcpPort = (rtcpValue != null) ? Integer.parseInt(new StringTokenizer(rtcpValue).nextToken()) : rtpPort + 1;

                String address = connectionAddress(connection);
                addresses.putCandidatePair(streamName + "/RTP", null, new TransportAddress(address, rtpPort, Transport.UDP));
                addresses.putCandidatePair(streamName + "/RTCP", null, new TransportAddress(address, rtcpPort, Transport.UDP));
            }
        } catch (SdpException | RuntimeException ignored) {
        }

        return addresses;
    }
}
