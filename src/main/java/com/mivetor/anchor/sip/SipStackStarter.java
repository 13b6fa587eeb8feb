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
	 * sipHelper.isActive().
	 */
	public boolean startSip() {
		
		boolean isActive = false;
		
		try {
			sipHelper.sendHeartbeat();
			
			isActive = true;
		} catch (Exception e) {
			// fall back to the current state
			isActive = sipHelper.isActive();
		}

		return isActive;
	}

}
