package com.mivetor.anchor.network;

import com.mivetor.anchor.media.AudioSession;
import com.mivetor.anchor.media.VideoSession;

import unnamed.AndroidLogger;
import unnamed.Logger;

public class MediaTransmitter {
    private final String logTag = this.getClass().getSimpleName();
    private final Logger log = new AndroidLogger();

    private RtpTransport videoTransport = null;
    private RtpTransport audioTransport = null;

    private volatile boolean videoReady = false;
    private boolean videoTransmitting = false;
    private boolean audioTransmitting = false;

    private AudioSession audioSession = null;
    private VideoSession videoSession = null;

    /**
     * Audio frames reach audioSession only while audioTransmitting is set. Video NAL units reach
     * videoSession only while videoReady is set. Anything else is dropped. plData holds the RTP
     * sequence number of each unit, which VideoSession uses as the unit's index.
     */
    public void onMediaData(byte[][] data, RtpTransport.MediaType type, int[] plData) {
        if (type.equals(RtpTransport.MediaType.AUDIO) && audioTransmitting) {
            audioSession.enqueueFrames(data);
        } else if(type.equals(RtpTransport.MediaType.VIDEO) && videoReady) {
            videoSession.pushNalUnits(data, plData);
        }
    }

    public synchronized boolean isVideoReady() {
        return videoReady;
    }

    public synchronized boolean isVideoTransmitting() {
        return videoTransmitting;
    }

    public synchronized boolean isAudioTransmitting() {
        return audioTransmitting;
    }

    /**
     * Only clears the flag. RtpTransport.sendPacket checks it before every send, so outgoing audio
     * stops while the transport stays open.
     */
    public synchronized void disableAudioTransmission() {
        this.audioTransmitting = false;
        log.verbose(logTag, "Audio Transmission set to Not Ready");
    }

    public void stopAudio() {
        this.audioTransport.stop();
        this.audioTransport.resetSockets();
        this.audioTransport = null;
    }

    public synchronized void disableVideoTransmission() {
        this.videoTransmitting = false;
        log.verbose(logTag, "Video Transmission set to Not Ready");
    }

    /**
     * videoReady is cleared first so incoming video is dropped before the transport is reset. The
     * transport is nulled afterwards and must be set again before another call.
     */
    public void stopVideo() {
        this.videoReady = false;
        this.videoTransport.stop();
        this.videoTransport.resetSockets();
        this.videoTransport = null;
    }

    /**
     * The call's audio goes out through transport and what arrives goes to session, from now on.
     */
    public synchronized void startAudio(RtpTransport transport, AudioSession session) {
        this.audioTransport = transport;
        this.audioSession = session;
        this.audioTransmitting = true;
        transport.start();
        log.verbose(logTag, "Audio Transmission set to Ready");
    }

    /**
     * The call's video arrives through transport from now on. Our own video goes out only once
     * enableVideoTransmission is called.
     */
    public synchronized void startVideo(RtpTransport transport) {
        this.videoTransport = transport;
        this.videoReady = true;
        transport.start();
    }

    public synchronized void enableVideoTransmission() {
        this.videoTransmitting = true;
        log.verbose(logTag, "Video Transmission set to Ready");
    }

    public void setVideoSession(VideoSession videoSession){
        this.videoSession = videoSession;
    }
}
