package de.tinysip.stun;

import java.net.InetAddress;

import de.javawi.jstun.test.DiscoveryInfo;

/**
 * Stand-in for the tinysip STUN classes (tinysip is not on Maven Central); own code written from
 * its callers in this app. Holds one STUN NAT discovery: what the local end is (type, address,
 * port) and, once STUNDiscoveryRunnable has run, the jstun DiscoveryInfo it produced or the
 * reason it failed.
 */
public class STUNInfo {

    /**
     * What the discovered port is used for.
     */
    public enum TYPE {SIP, AUDIO_RTP, AUDIO_RTCP, VIDEO_RTP, VIDEO_RTCP}

    private final TYPE type;
    private volatile InetAddress localAddress;
    private final int localPort;

    private volatile DiscoveryInfo discoveryInfo = null;
    private volatile String error = null;
    private volatile boolean finished = false;

    public STUNInfo(TYPE type, InetAddress localAddress, int localPort) {
        this.type = type;
        this.localAddress = localAddress;
        this.localPort = localPort;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * The local address the discovery runs from; null until the discovery has found it.
     */
    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * Null until the discovery finished, and null after a failure.
     */
    public DiscoveryInfo getDiscoveryInfo() {
        return discoveryInfo;
    }

    /**
     * Why the discovery failed, or null.
     */
    public String getError() {
        return error;
    }

    /**
     * True once the discovery has ended, with a result or with an error.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * True when the discovery ended with a usable result: the STUN server answered and jstun
     * reported no error.
     */
    public boolean isSuccessful() {
        return finished && discoveryInfo != null && !discoveryInfo.isError();
    }

    public void setResult(DiscoveryInfo discoveryInfo) {
        this.discoveryInfo = discoveryInfo;
        if (discoveryInfo != null && discoveryInfo.isError())
            this.error = discoveryInfo.toString();
        this.finished = true;
    }

    public void setError(String error) {
        this.error = (error == null) ? "STUN discovery failed" : error;
        this.finished = true;
    }

    @Override
    public String toString() {
        return "STUNInfo{" + type + " " + localAddress + ":" + localPort
                + (discoveryInfo != null ? ", " + discoveryInfo.toString().replace('\n', ' ') : "")
                + (error != null ? ", error=" + error : "") + "}";
    }
}
