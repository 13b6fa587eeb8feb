package com.mivetor.anchor.sip;

import com.mivetor.sqrsip.sip.ListeningPoint;
import com.mivetor.sqrsip.sip.ObjectInUseException;
import com.mivetor.sqrsip.sip.PeerUnavailableException;
import com.mivetor.sqrsip.sip.SipFactory;
import com.mivetor.sqrsip.sip.SipStack;
import com.mivetor.sqrsip.sip.header.HeaderFactory;

import gov.nist.com.sqrsystems.sqrsip.sip.SipStackExt;
import gov.nist.com.sqrsystems.sqrsip.sip.clientauthutils.AuthenticationHelper;

import java.util.Properties;

import unnamed.AndroidLogger;
import unnamed.Logger;
import unnamed.StoredAccountManager;

/**
 * Provides the SipStack instance for lifecycle purposes
 */
public class SipStackManager {

	private final String tag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	private SipStack sipStack = null;
	private ListeningPoint listeningPoint = null;

	/**
	 * Default Constructor
	 */

	public SipStackManager() {
		// The stack name and trust manager class are passed as stack properties. If creation
		// throws, sipStack stays null and getAuthenticationHelper returns null.
		Properties properties = new Properties();
		properties.setProperty("com.mivetor.sqrsip.sip.STACK_NAME", "anchorsip");
		properties.setProperty("com.mivetor.sqrsip.sip.trustedmanager", "CeerusTrustedManager");

		try {
			sipStack = SipFactory.getInstance().createSipStack(properties);
		} catch (PeerUnavailableException e) {
			// shouldn't happen
		}
	}

	public void stopListening() {
		// Deletion runs on its own thread, so this method returns before the listening point is
		// removed. ObjectInUseException is ignored.
		Thread listener = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(sipStack != null)
						sipStack.deleteListeningPoint(listeningPoint);
				} catch (ObjectInUseException e) {
					// should never happen
				}

			}
		});

		listener.start();
	}

	public ListeningPoint getListeningPoint() {
		return listeningPoint;
	}

	public AuthenticationHelper getAuthenticationHelper(StoredAccountManager accountManager, HeaderFactory headerFactory) {
		if(sipStack == null)
			return null;

		// The cast requires the created stack to implement SipStackExt.
		return ((SipStackExt)sipStack).getAuthenticationHelper(accountManager, headerFactory);
	}
}
