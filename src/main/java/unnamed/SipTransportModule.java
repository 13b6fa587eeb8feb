package unnamed;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.sip.IceSession;

/**
 * Module providing the media transport: the ICE session and the STUN tests it relies on.
 */
public class SipTransportModule {

    /**
     * Neither method takes arguments. Each call returns a new instance.
     */
    IceSession createIceSession() {
        return new IceSession();
    }

    StunTests createStunTests() {
        return new StunTests();
    }
}
