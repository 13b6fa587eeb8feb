package com.mivetor.anchor.sip;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.header.HeaderFactory;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import java.util.Properties;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLSocketFactory;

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
	private SipProvider sipProvider = null;
	private SipManager activeManager = null;
	private Thread pendingStop = null;

	/**
	 * Default Constructor
	 */

	public SipStackManager() {
		// The stack name and trust manager class are passed as stack properties. If creation
		// throws, sipStack stays null and getAuthenticationHelper returns null.
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "anchorsip");
		properties.setProperty("com.mivetor.sqrsip.sip.trustedmanager", "CeerusTrustedManager");

		try {
			sipStack = SipFactory.getInstance().createSipStack(properties);
		} catch (PeerUnavailableException e) {
			// shouldn't happen
		}
	}

	/**
	 * Opens a TLS listening point on address:port with a provider that hands every message to
	 * manager. A listening point still open from before is deleted first, here on the calling
	 * thread.
	 */
	public synchronized SipProvider startListening(String address, int port, SipManager manager)
			throws SipException, InvalidArgumentException, TooManyListenersException {
		if(sipStack == null)
			throw new PeerUnavailableException("SIP stack could not be created");

		// A stopListening still deleting the old listening point must finish before the port is
		// bound again.
		if(pendingStop != null) {
			try {
				pendingStop.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			pendingStop = null;
		}

		deleteListening(sipProvider, listeningPoint, activeManager);

		// The stack's built-in cipher suite list names suites (3DES, anonymous DH) that the
		// platform's TLS no longer has; the platform's own default suites are used instead.
		((SipStackExt) sipStack).setEnabledCipherSuites(((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites());
		sipStack.start();
		listeningPoint = sipStack.createListeningPoint(address, port, ListeningPoint.TLS);
		sipProvider = sipStack.createSipProvider(listeningPoint);
		sipProvider.addSipListener(manager);
		activeManager = manager;

		logger.info(tag, "Listening on " + address + ":" + port + " (TLS)");
		return sipProvider;
	}

	/**
	 * The SipManager given to the last startListening, until stopListening.
	 */
	public synchronized SipManager getActiveManager() {
		return activeManager;
	}

	private void deleteListening(SipProvider provider, ListeningPoint point, SipManager manager) {
		if(sipStack == null)
			return;

		try {
			// The stack refuses to delete a provider that still has its listener.
			if(provider != null) {
				provider.removeSipListener(manager);
				sipStack.deleteSipProvider(provider);
			}
			if(point != null)
				sipStack.deleteListeningPoint(point);
		} catch (ObjectInUseException e) {
			// should never happen
		}
	}

	public void stopListening() {
		// Deletion runs on its own thread, so this method returns before the listening point is
		// removed. The provider goes first, since a listening point in use cannot be deleted.
		// ObjectInUseException is ignored.
		final SipProvider provider;
		final ListeningPoint point;
		final SipManager manager;
		synchronized (this) {
			provider = sipProvider;
			manager = activeManager;
			point = listeningPoint;
			sipProvider = null;
			listeningPoint = null;
			activeManager = null;

			Thread listener = new Thread(new Runnable() {

				@Override
				public void run() {
					deleteListening(provider, point, manager);
				}
			});

			pendingStop = listener;
			listener.start();
		}
	}

	public synchronized ListeningPoint getListeningPoint() {
		return listeningPoint;
	}

	public AuthenticationHelper getAuthenticationHelper(StoredAccountManager accountManager, HeaderFactory headerFactory) {
		if(sipStack == null)
			return null;

		// The cast requires the created stack to implement SipStackExt.
		return ((SipStackExt)sipStack).getAuthenticationHelper(accountManager, headerFactory);
	}
}
