package unnamed;

import com.mivetor.anchor.network.StunTests;

import java.net.InetAddress;

import de.javawi.jstun.test.DiscoveryInfo;
import de.tinysip.stun.STUNDiscoveryRunnable;
import de.tinysip.stun.STUNInfo;

/**
 * One STUN NAT discovery for one local port, run by StunTests. startDiscovery runs it on a thread
 * of its own; when it ends, StunTests.onTestFinished is called (by the discovery runnable, or from
 * here when the thread cannot be started). hasResult() tells that the discovery has ended,
 * isDone() that it ended with an answer from the STUN server.
 */
public class StunDiscovery {

    /**
     * Injected. Told when a discovery cannot be run at all.
     */
    StunTests stunTests;

    private final String logTag = getClass().getSimpleName();
    private final Logger log = new AndroidLogger();

    private final STUNInfo stunInfo;
    private final STUNDiscoveryRunnable runnable;
    private Thread thread = null;

    /**
     * Does no network work, so it may run on the main thread; the discovery thread finds the local
     * address. Throws IllegalArgumentException for a port outside 1..65535 or a missing server.
     */
    public StunDiscovery(STUNInfo.TYPE type, int localPort, String stunHost, int stunPort) {
        if (localPort <= 0 || localPort > 65535 || stunPort <= 0 || stunPort > 65535)
            throw new IllegalArgumentException("Port out of range");
        if (stunHost == null || stunHost.isEmpty())
            throw new IllegalArgumentException("No STUN server");

        ComponentHolder.INSTANCE.getComponent().inject(this);

        this.stunInfo = new STUNInfo(type, null, localPort);
        this.runnable = new STUNDiscoveryRunnable(stunInfo, stunHost, stunPort);
    }

    public synchronized void startDiscovery() {
        if (thread != null)
            return;

        thread = new Thread(runnable, "StunDiscovery-" + stunInfo.getType());
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (Throwable e) {
            log.warning(logTag, "Could not start STUN discovery: " + e);
            runnable.stop();
            stunInfo.setError(e.toString());
            if (stunTests != null)
                stunTests.onTestFinished();
        }
    }

    /**
     * Late results are kept but no longer reported.
     */
    public synchronized void stopDiscovery() {
        runnable.stop();
    }

    /**
     * True once the discovery has ended, whether or not the STUN server answered.
     */
    public boolean hasResult() {
        return stunInfo.isFinished();
    }

    /**
     * True when the discovery ended with a NAT type from the STUN server.
     */
    public boolean isDone() {
        return stunInfo.isSuccessful();
    }

    public STUNInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * The local address the discovery runs from, for example "192.168.1.20"; null if it could not
     * be found.
     */
    public String getLocalIp() {
        InetAddress address = stunInfo.getLocalAddress();
        return (address == null) ? null : address.getHostAddress();
    }

    public int getLocalPort() {
        return stunInfo.getLocalPort();
    }

    /**
     * The public address the STUN server saw, or null without a result.
     */
    public String getPublicIp() {
        DiscoveryInfo info = stunInfo.getDiscoveryInfo();
        return (info == null || info.getPublicIP() == null) ? null : info.getPublicIP().getHostAddress();
    }

    /**
     * Completes the sentence "Your network ...".
     */
    public String getNatDescription() {
        DiscoveryInfo info = stunInfo.getDiscoveryInfo();

        if (!isDone() || info == null)
            return "could not be tested: the STUN server did not answer.";
        if (info.isOpenAccess())
            return "has open access to the internet.";
        if (info.isFullCone())
            return "is behind a full cone NAT.";
        if (info.isRestrictedCone())
            return "is behind a restricted cone NAT.";
        if (info.isPortRestrictedCone())
            return "is behind a port restricted cone NAT.";
        if (info.isSymmetric())
            return "is behind a symmetric NAT.";
        if (info.isSymmetricUDPFirewall())
            return "has a symmetric UDP firewall.";
        if (info.isBlockedUDP())
            return "blocks UDP.";
        return "could not be classified.";
    }

    /**
     * True when direct media is unlikely to get through: a symmetric NAT or firewall, blocked UDP,
     * or no answer at all. Calls then depend on the TURN relay.
     */
    public boolean isRestrictedNat() {
        DiscoveryInfo info = stunInfo.getDiscoveryInfo();

        if (!isDone() || info == null)
            return true;
        return info.isSymmetric() || info.isSymmetricUDPFirewall() || info.isBlockedUDP();
    }
}
