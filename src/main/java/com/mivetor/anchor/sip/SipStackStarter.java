package com.mivetor.anchor.sip;

import unnamed.AndroidLogger;
import unnamed.CallConfig;
import unnamed.CallStateListener;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.SipAccount;
import unnamed.SipAddress;

public class SipStackStarter {

	private final String tag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	SipStackManager sipStackHolder;

	private SipManager sipHelper;
	private SipAccount account= null;
	private CallConfig callConfig = null;
	private SipAddress mediaConfig = null;
	private CallStateListener sessionState = null;
	
	public SipStackStarter() {
		// Injection runs before SipManager is created, so sipStackHolder is set first.
		ComponentHolder.INSTANCE.getComponent().inject(this);
		sipHelper = new SipManager();
	}

	/**
	 * Returns true if the heartbeat is sent without any exception. Otherwise it returns
	 * isActive() of the manager used.
	 */
	public boolean startSip() {
		
		boolean isActive = false;
		
		// The manager that registered (CallManager's) holds the account the heartbeat needs; this
		// one's own manager is used only while none has registered.
		SipManager manager = (sipStackHolder.getActiveManager() != null) ? sipStackHolder.getActiveManager() : sipHelper;

		try {
			manager.sendHeartbeat();
			
			isActive = true;
		} catch (Exception e) {
			// fall back to the current state
			isActive = manager.isActive();
		}

		return isActive;
	}

}
