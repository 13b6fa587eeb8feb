package de.tinysip.stun;

import com.mivetor.anchor.network.StunTests;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.test.DiscoveryInfo;
import unnamed.ComponentHolder;

/**
 * Stand-in for the tinysip STUN classes (tinysip is not on Maven Central); own code written from
 * its callers in this app. Runs the RFC 3489 NAT discovery (tests I, II, I at the changed address,
 * III) with jstun's messages from the local address and port of its STUNInfo against a STUN
 * server, stores the jstun DiscoveryInfo (or the failure) in that STUNInfo, and then tells
 * StunTests, which is filled in by injection, that a test has finished. After stop() the result is
 * still stored but not reported. jstun's own DiscoveryTest is not used: it binds its second socket
 * to the port of its first while that is still open, which Linux refuses; here one socket, not
 * connected, sends every test and takes the answers from whichever address they come.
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

            result = discover(stunInfo.getLocalAddress(), stunInfo.getLocalPort());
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
     * The classic NAT type test of RFC 3489, section 10.1, from local:port.
     */
    private DiscoveryInfo discover(InetAddress local, int port) throws Exception {
        DiscoveryInfo info = new DiscoveryInfo(local);
        InetSocketAddress server = new InetSocketAddress(InetAddress.getByName(stunServer), stunServerPort);
        DatagramSocket socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(local, port));

            // Test I: does the server answer at all, and at which address does it see us?
            MessageHeader first = exchange(socket, server, false, false, info);
            if (first == null) {
                if (!info.isError())
                    info.setBlockedUDP();
                return info;
            }
            MappedAddress mapped = (MappedAddress) first.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
            ChangedAddress changed = (ChangedAddress) first.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ChangedAddress);
            if (mapped == null || changed == null) {
                info.setError(700, "The server sent no mapped or changed address");
                return info;
            }
            InetAddress publicIp = mapped.getAddress().getInetAddress();
            info.setPublicIP(publicIp);
            info.setPublicPort(mapped.getPort());
            boolean natted = !(mapped.getPort() == socket.getLocalPort() && publicIp.equals(local));

            // Test II: an answer from the other address and port gets through?
            boolean secondAnswered = exchange(socket, server, true, true, info) != null;
            if (info.isError())
                return info;
            if (!natted) {
                if (secondAnswered)
                    info.setOpenAccess();
                else
                    info.setSymmetricUDPFirewall();
                return info;
            }
            if (secondAnswered) {
                info.setFullCone();
                return info;
            }

            // Test I again, at the changed address: the same mapping for another destination?
            InetSocketAddress other = new InetSocketAddress(changed.getAddress().getInetAddress(), changed.getPort());
            MessageHeader redo = exchange(socket, other, false, false, info);
            if (redo == null) {
                if (!info.isError())
                    info.setError(701, "The server did not answer at its changed address");
                return info;
            }
            MappedAddress mappedAgain = (MappedAddress) redo.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
            if (mappedAgain == null || mappedAgain.getPort() != mapped.getPort()
                    || !mappedAgain.getAddress().getInetAddress().equals(publicIp)) {
                info.setSymmetric();
                return info;
            }

            // Test III: an answer from another port of the same address gets through?
            if (exchange(socket, server, false, true, info) != null)
                info.setRestrictedCone();
            else if (!info.isError())
                info.setPortRestrictedCone();
            return info;
        } finally {
            socket.close();
        }
    }

    /**
     * One binding request with the given change flags, sent up to four times (after 300, 600,
     * 1200 ms without an answer); the answer, or null without one. An error answer is stored in
     * info.
     */
    private MessageHeader exchange(DatagramSocket socket, InetSocketAddress to, boolean changeIp, boolean changePort, DiscoveryInfo info) throws Exception {
        MessageHeader request = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
        request.generateTransactionID();
        ChangeRequest change = new ChangeRequest();
        if (changeIp)
            change.setChangeIP();
        if (changePort)
            change.setChangePort();
        request.addMessageAttribute(change);
        byte[] bytes = request.getBytes();

        for (int timeout = 300; timeout <= 2400 && !stopped; timeout *= 2) {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
            long end = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                MessageHeader answer = MessageHeader.parseHeader(packet.getData());
                // jstun reads the transaction id together with the attributes.
                answer.parseAttributes(packet.getData());
                if (!answer.equalTransactionID(request))
                    continue;
                ErrorCode error = (ErrorCode) answer.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);
                if (error != null) {
                    info.setError(error.getResponseCode(), error.getReason());
                    return null;
                }
                return answer;
            }
        }
        return null;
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
