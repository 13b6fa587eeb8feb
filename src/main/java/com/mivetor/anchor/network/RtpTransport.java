/*
 * Wraps one RtpSession for a single audio or video stream of a call. The constructor binds it to
 * the stream's sockets and listener from CallSession. sendPacket sends one payload per call, and
 * onFrame hands each received frame to MediaTransmitter, tagged with this transport's type. start,
 * stop and resetSockets drive the session's lifecycle.
 */
package com.mivetor.anchor.network;

import java.net.DatagramSocket;
import java.net.SocketException;

import unnamed.CallSession;
import unnamed.MediaFrame;
import unnamed.RtpListener;
import unnamed.RtpReceiver;
import unnamed.RtpSession;

public class RtpTransport implements RtpReceiver {

    public enum MediaType {
        AUDIO,
        VIDEO
    }

    private RtpSession session;
    private RtpListener rtpListener;

    private MediaTransmitter transmitter;

    private long lastLogTime;
    private MediaType mediaType;

    /**
     * An RTP session of the given payload type on the sockets ICE chose for one stream, sending to
     * the remote end of that stream. Nothing is sent or received before start().
     */
    public RtpTransport(CallSession endpoints, MediaType mediaType, int payloadType, MediaTransmitter transmitter) {
        this.mediaType = mediaType;
        this.transmitter = transmitter;
        this.rtpListener = endpoints.toRtpListener();
        // The session is given this object as its receiver, so received frames come back through
        // onFrame.
        this.session = new RtpSession(endpoints.getRtpSocket(), endpoints.getRtcpSocket(), payloadType, this);
    }

    public void sendPacket(byte[] data, long timestamp) {
        try {
            // Each call sends exactly one payload, with its single marker bit set.
            boolean markerBits[] = {true};
            byte[][] payload = {data};

            // Sending is gated on each call by the MediaTransmitter flag for this type. A started
            // video transport therefore stays silent until enableVideoTransmission.
            if((this.mediaType == MediaType.AUDIO && transmitter.isAudioTransmitting())
                    || (this.mediaType == MediaType.VIDEO && transmitter.isVideoTransmitting())) {
                this.session.send(payload, null, markerBits, timestamp, null);
            }
        } catch (Exception e){}
    }

    public void start(){
        session.start(rtpListener);
    }

    public void stop(){
        session.stop();
    }

    public void resetSockets() {
        if(mediaType.equals(MediaType.AUDIO)){
        }
        try {
            // Both sockets are replaced by new ones bound to any free local port before the
            // restart; MediaTransmitter calls this right after stop.
            session.setRtpSocket(new DatagramSocket());
            session.setRtcpSocket(new DatagramSocket());
        } catch (SocketException e) {}

        session.restart();
    }

    @Override
    public void onFrame(MediaFrame mediaFrame, RtpListener rtpListener) {
        if(mediaType.equals(MediaType.AUDIO)) {
            long now = System.currentTimeMillis();
            if (now - lastLogTime > 1000L) {
                lastLogTime=now;
            }
        }

        byte[][] data = mediaFrame.getFrames();

        // MediaTransmitter keeps or drops the frames based on its flag for this type.
        this.transmitter.onMediaData(data, mediaType, mediaFrame.getSequenceNumbers());
    }

    @Override
    public int getPayloadType(int i) {
        return 1;
    }
}
