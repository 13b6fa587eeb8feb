/*
 * Sets up an ice4j ICE agent that gathers local candidates for an audio stream and a video stream,
 * each with an RTP component and an RTCP component, then hands the sockets and remote addresses
 * that ICE selects to a CallListener. The caller runs startAsync, then initSession to write local
 * candidates into an SDP, parseRemoteSdp to load the peer's candidates, and startConnectivity to
 * begin the checks. The agent reports its state changes to propertyChange. On TERMINATED it copies
 * each selected pair into fields and builds two CallSession objects; on FAILED it notifies the
 * listener and calls close. The agent, the started flag and the connected flag are shared between
 * the start thread, the agent's callbacks and outside callers.
 */
package com.mivetor.anchor.sip;

import android.content.Context;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.SecurityStateManager;
import javax.sdp.SessionDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.NominationStrategy;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.ice.harvest.TurnCandidateHarvester;
import org.ice4j.ice.sdp.IceSdpUtils;
import org.ice4j.ice.sdp.SdpUtils;
import org.ice4j.security.LongTermCredential;

import unnamed.AndroidLogger;
import unnamed.CallListener;
import unnamed.CallSession;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.SettingsStore;
import unnamed.TransportPairMap;

public class IceSession implements PropertyChangeListener {

    enum MediaType {AUDIO, VIDEO}

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Package-private so IceSessionMembersInjector.injectMembers can assign them; they are unset
     * until the constructor's inject call has run.
     */
    StunTests networkConfig;
    SecurityStateManager credentials;
    SettingsStore serverConfig;
    Context context;

    /**
     * Read from networkConfig in configureAgent; each is the preferred local port for one
     * component, which may bind anywhere up to that port plus 100.
     */
    private int audioRtpPort = 0;
    private int audioRtcpPort = 0;
    private int videoRtpPort = 0;
    private int videoRtcpPort = 0;

    private Agent agent = null;
    private DatagramSocket audioRtpSocket = null;
    private DatagramSocket audioRtcpSocket = null;
    private DatagramSocket videoRtpSocket = null;
    private DatagramSocket videoRtcpSocket = null;

    private CallSession audioEndpoints = null;
    private CallSession videoEndpoints = null;

    /**
     * Filled in propertyChange from the selected pairs; they keep their empty or zero defaults
     * when the agent has no matching stream or component name.
     */
    private String audioRemoteHost = "";
    private int audioRemoteRtpPort = 0;
    private String audioRemoteRtcpHost = "";
    private int audioRemoteRtcpPort = 0;

    private String videoRemoteHost = "";
    private int videoRemoteRtpPort = 0;
    private String videoRemoteRtcpHost = "";
    private int videoRemoteRtcpPort = 0;

    /**
     * Set by createStreams and cleared by close; propertyChange acts on TERMINATED only while it
     * is true.
     */
    private boolean started = false;
    /**
     * Set to true once configureAgent returns, even when stream creation failed, because that
     * failure is caught inside configureAgent.
     */
    private boolean connected = false;

    private CallListener callback = null;

    public IceSession() {
        // Inject all dependencies
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public void setCallback(CallListener callback) {
        this.callback = callback;
    }

    /**
     * Returns at once while the agent is built on a new thread; agent stays null until
     * configureAgent runs, so initSession, parseRemoteSdp and startConnectivity must wait, and
     * isConnected turning true is the sign that it has returned.
     */
    public void startAsync(final boolean controlling, final boolean useTurn) {
        Thread startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                configureAgent(controlling, useTurn);
                setConnected(true);
            }
        });

        startThread.start();
    }

    private synchronized void configureAgent(boolean controlling, boolean useTurn) {
        audioRtpPort = networkConfig.getAudioRtpPort();
        audioRtcpPort = networkConfig.getAudioRtcpPort();
        videoRtpPort = networkConfig.getVideoRtpPort();
        videoRtcpPort = networkConfig.getVideoRtcpPort();

        // These are JVM-wide system properties, so they affect every ice4j agent in the process;
        // they are set before the Agent below is created.
        System.setProperty("org.ice4j.FIRST_CTRAN_RETRANS_AFTER", "300");
        System.setProperty("org.ice4j.MAX_CTRAN_RETRANS_TIMER", "2400");
        System.setProperty("org.ice4j.MAX_RETRANSMISSIONS", "3");
        System.setProperty("org.ice4j.ipv6.DISABLED", "true");

        // STUN and TURN both use the configured TURN host on UDP port 3478.
        String stunHost = serverConfig.getTurnUrl();
        int stunPort = 3478;

        StunCandidateHarvester stunHarvester = new StunCandidateHarvester(new
                TransportAddress(stunHost, stunPort, Transport.UDP));

        this.agent = new Agent();

        this.agent.setControlling(controlling);
        this.agent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_HOST_OR_REFLEXIVE_VALID);
        this.agent.addCandidateHarvester(stunHarvester);

        // TURN relay candidates are gathered only when asked; the PIN from SecurityStateManager
        // serves as the long-term credential password.
        if (useTurn) {
            String username = serverConfig.getUsername();
            String password = credentials.getPin();

            String turnHost = serverConfig.getTurnUrl();
            int turnPort = 3478;
            TurnCandidateHarvester turnHarvester = new TurnCandidateHarvester(
                    new TransportAddress(turnHost, turnPort, Transport.UDP),
                    new LongTermCredential(username, password));

            this.agent.addCandidateHarvester(turnHarvester);
        }

        // Registered before the streams exist, so every later state change of this agent reaches
        // propertyChange.
        this.agent.addStateChangeListener(this);

        // A failure here is reported as an ICE failure; the agent keeps the streams it has.
        try {
            // Video is created first, so an exception there also skips the audio stream.
            createStreams(MediaType.VIDEO);
            createStreams(MediaType.AUDIO);
        } catch (Exception e) {
            logger.debug(tag, "Failed to create media streams: " + e.getMessage());
            if (callback != null) {
                callback.onIceFailed();
            }
        }
    }

    /**
     * Writes this agent's ICE credentials and candidates into the given SDP; agent must already
     * exist or this fails.
     */
    public void initSession(SessionDescription sdp) {
        IceSdpUtils.initSessionDescription(sdp, this.agent);
    }

    /**
     * Each call adds one named stream with two components, RTP first and RTCP second, each bound
     * between its port and port + 100, for example 5000 to 5100 when audioRtpPort is 5000.
     */
    private synchronized void createStreams(MediaType mediaType) throws IOException {
        started = true;

        if (mediaType.equals(MediaType.AUDIO)) {
            IceMediaStream stream = this.agent.createMediaStream("audio");
            this.agent.createComponent(stream, Transport.UDP, audioRtpPort, audioRtpPort, audioRtpPort + 100);
            this.agent.createComponent(stream, Transport.UDP, audioRtcpPort, audioRtcpPort, audioRtcpPort + 100);
        } else if (mediaType.equals(MediaType.VIDEO)) {
            IceMediaStream stream = this.agent.createMediaStream("video");
            this.agent.createComponent(stream, Transport.UDP, videoRtpPort, videoRtpPort, videoRtpPort + 100);
            this.agent.createComponent(stream, Transport.UDP, videoRtcpPort, videoRtcpPort, videoRtcpPort + 100);
        }
    }

    /**
     * Reads addresses from the SDP alone and does not touch the agent.
     */
    public TransportPairMap getMediaAddresses(SessionDescription sdp) {
        return SdpUtils.getAllMediaAddressesFromSDP(sdp);
    }

    /**
     * Parse errors are reported to the listener as an ICE failure rather than thrown, and the
     * agent is left open.
     */
    public void parseRemoteSdp(SessionDescription sdp) {
        try {
            SdpUtils.parseSDP(this.agent, sdp.toString());
        } catch (Exception e) {
            logger.debug(tag, "Failed to parse remote SDP: " + e.getMessage());
            if (callback != null) {
                callback.onIceFailed();
            }
        }
    }

    /**
     * Starts the checks only from WAITING; a call in any other state does nothing and reports
     * nothing.
     */
    public void startConnectivity() {
        if (this.agent.getState() == IceProcessingState.WAITING) {
            this.agent.startConnectivityEstablishment();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        Object newValue = propertyChangeEvent.getNewValue();

        // Enum constants are singletons, so == is an exact state match; the started check ignores
        // a TERMINATED arriving after close.
        if (newValue == IceProcessingState.TERMINATED && started) {
            List<IceMediaStream> streams = agent.getStreams();

            for (IceMediaStream stream : streams) {
                String streamName = stream.getName();
                List<Component> components = stream.getComponents();

                for (Component component : components) {
                    String componentName = component.getName();

                    CandidatePair candidate = component.getSelectedPair();

                    // One component without a selected pair fails the whole session: no endpoints
                    // are built, and the fields set for earlier components stay as they are.
                    if (candidate == null) {
                        if (callback != null) {
                            callback.onIceFailed();
                        }
                        return;
                    }

                    // Unknown stream or component names are only logged, and their pair is not
                    // stored.
                    switch (streamName) {
                        case "audio":
                            switch (componentName) {
                                case "RTP":
                                    audioRtpSocket = candidate.getDatagramSocket();
                                    audioRemoteRtpPort = candidate.getRemoteCandidate().getTransportAddress().getPort();
                                    audioRemoteHost = candidate.getRemoteCandidate().getTransportAddress().getHostAddress();
                                    break;
                                case "RTCP":
                                    audioRtcpSocket = candidate.getDatagramSocket();
                                    audioRemoteRtcpPort = candidate.getRemoteCandidate().getTransportAddress().getPort();
                                    audioRemoteRtcpHost = candidate.getRemoteCandidate().getTransportAddress().getHostAddress();
                                    break;
                                default:
                                    logger.debug(tag, "Unknown component");
                                    break;
                            }

                            break;
                        case "video":
                            switch (componentName) {
                                case "RTP":
                                    videoRtpSocket = candidate.getDatagramSocket();
                                    videoRemoteRtpPort = candidate.getRemoteCandidate().getTransportAddress().getPort();
                                    videoRemoteHost = candidate.getRemoteCandidate().getTransportAddress().getHostAddress();
                                    break;
                                case "RTCP":
                                    videoRtcpSocket = candidate.getDatagramSocket();
                                    videoRemoteRtcpPort = candidate.getRemoteCandidate().getTransportAddress().getPort();
                                    videoRemoteRtcpHost = candidate.getRemoteCandidate().getTransportAddress().getHostAddress();
                                    break;
                                default:
                                    logger.debug(tag, "Unknown component");
                                    break;
                            }

                            break;
                        default:
                            logger.debug(tag, "Unknown stream");
                            break;
                    }
                }
            }

            // Runs once, after every component of every stream has been stored.
            createEndpoints();
        } else if (newValue == IceProcessingState.FAILED) {
            if (callback != null) {
                callback.onIceFailed();
            }

            close();
        }
    }

    /**
     * A stream whose fields were never filled gives a CallSession with null sockets, an empty host
     * and port 0.
     */
    private void createEndpoints() {
        audioEndpoints = new CallSession(audioRtpSocket, audioRtcpSocket, audioRemoteHost, audioRemoteRtpPort, audioRemoteRtcpHost, audioRemoteRtcpPort);
        videoEndpoints = new CallSession(videoRtpSocket, videoRtcpSocket, videoRemoteHost, videoRemoteRtpPort, videoRemoteRtcpHost, videoRemoteRtcpPort);

        // The media of the call starts on the sockets ICE chose.
        if (callback != null) {
            callback.onMediaReady(audioEndpoints, videoEndpoints);
        }
    }

    private void clearEndpoints() {
        audioEndpoints = null;
        videoEndpoints = null;
    }

    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Can be called again safely; with agent already null only the endpoints and the connected
     * flag are reset. Removing the listener stops further propertyChange calls, and agent is set
     * to null even when freeing fails.
     */
    public synchronized void close() {
        this.started = false;

        if (agent != null) {
            try {
                List<IceMediaStream> streams = agent.getStreams();

                for (IceMediaStream stream : streams) {
                    agent.removeStream(stream);
                }

                agent.removeStateChangeListener(this);
                agent.free();
            } catch (Exception ignored) {
                logger.debug(tag, "Failed to call agent.free()... Continue anyway");
            }

            agent = null;
        }

        clearEndpoints();
        setConnected(false);
    }
}
