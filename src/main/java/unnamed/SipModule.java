package unnamed;

import android.content.Context;

import com.mivetor.anchor.sip.CallManager;
import com.mivetor.anchor.sip.SipStackManager;
import com.mivetor.anchor.sip.SipStackStarter;

/**
 * Module providing the call manager and the SIP stack holder and starter.
 */
public class SipModule {

    /**
     * Each call returns a new instance. Only the call manager is built with the context.
     */
    CallManager createCallManager(Context context) {
        return new CallManager(context);
    }

    SipStackManager createSipStackManager() {
        return new SipStackManager();
    }

    SipStackStarter createSipStackStarter() {
        return new SipStackStarter();
    }
}
