package de.tinysip.stun;

import com.mivetor.anchor.network.StunTests;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import de.javawi.jstun.test.DiscoveryTest;
import unnamed.ComponentHolder;

/**
 * Stand-in for the tinysip STUN classes (tinysip is not on Maven Central); own code written from
 * its callers in this app. Runs the RFC 3489 NAT discovery of jstun (DiscoveryTest) from the
 * local address and port of its STUNInfo against a STUN server, stores the DiscoveryInfo (or the
 * failure) in that STUNInfo, and then tells StunTests, which is filled in by injection, that a
 * test has finished. After stop() the result is still stored but not reported.
 */
public class STUNDiscoveryRunnable implements Runnable {

    /**
     * Results are stored and reported one at a time, so StunTests sees each finished test
     * together with every result stored before it.
     */
    private static final Object reportLock = new Object();

    StunTests stunTests;

    private final STUNInfo stunInfo;
    private final String stunServer;
    private final int stunServerPort;
    private volatile boolean stopped = false;

    public STUNDiscoveryRunnable(STUNInfo stunInfo, String stunServer, int stunServerPort) {
        this.stunInfo = stunInfo;
        this.stunServer = stunServer;
        this.stunServerPort = stunServerPort;

        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public STUNInfo getStunInfo() {
        return stunInfo;
    }

    @Override
    public void run() {
        de.javawi.jstun.test.DiscoveryInfo result = null;
        String failure = null;

        try {
            if (stunInfo.getLocalAddress() == null)
                stunInfo.setLocalAddress(findLocalAddress(stunServer, stunServerPort));

            DiscoveryTest test = new DiscoveryTest(stunInfo.getLocalAddress(), stunInfo.getLocalPort(), stunServer, stunServerPort);
            result = test.test();
        } catch (Exception e) {
            failure = e.getClass().getSimpleName() + ": " + e.getMessage();
        }

        synchronized (reportLock) {
            if (result != null)
                stunInfo.setResult(result);
            else
                stunInfo.setError(failure);

            if (!stopped && stunTests != null)
                stunTests.onTestFinished();
        }
    }

    /**
     * The local address on the route to the STUN server. Connecting a UDP socket sends nothing;
     * it only makes the system choose the address it would send from.
     */
    private static InetAddress findLocalAddress(String stunServer, int stunServerPort) throws IOException {
        DatagramSocket probe = new DatagramSocket();
        try {
            probe.connect(new InetSocketAddress(InetAddress.getByName(stunServer), stunServerPort));
            InetAddress local = probe.getLocalAddress();
            if (local == null || local.isAnyLocalAddress())
                throw new IOException("No local address towards " + stunServer);
            return local;
        } finally {
            probe.close();
        }
    }

    /**
     * The jstun test itself cannot be interrupted; it ends on its own timeouts.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
