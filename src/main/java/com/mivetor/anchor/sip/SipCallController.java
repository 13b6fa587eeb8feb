/*
 * Builds and sends the SIP requests and responses for one account's registration and for a single
 * call over TLS. It uses JAIN SIP factories, a provider set from outside, and injected helpers for
 * the local endpoint, the stack, the MIKEY/ICE exchange and keys. Registration state (Call-ID,
 * CSeq) and call state (client and server transactions, dialog, dialog Call-ID, ACK CSeq) live in
 * shared fields, so a response method usually answers on a transaction an earlier method stored.
 * setAccount and setSipProvider must run before anything is sent. resetSession and
 * resetRegistration clear the two groups of state separately.
 */
package com.mivetor.anchor.sip;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.exception.MikeySakkeException;
import org.opentelecoms.javax.sdp.NistSdpFactory;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.TransactionState;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sdp.fields.ConnectionField;
import gov.nist.javax.sdp.fields.OriginField;
import gov.nist.javax.sdp.fields.SessionNameField;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import unnamed.AndroidLogger;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.RegistrationStep;
import unnamed.SipAccount;
import unnamed.StoredAccountManager;
import unnamed.UriPair;

public class SipCallController {

	private final String logTag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	/**
	 * Set by SipCallControllerMembersInjector when the constructor injects. localEndpoint supplies
	 * the address and port used in Via, Contact and SDP. mikeyExchange is the session that SDP
	 * building and createSession wait on.
	 */
	StunTests localEndpoint;
	SipStackManager sipStackManager;
	IceSession mikeyExchange;
	KeyManager keyManager;

	private AddressFactory addressFactory = null;
	private MessageFactory messageFactory = null;
	private HeaderFactory headerFactory = null;
	private SipProvider sipProvider  = null;
	private SipAccount account = null;
	private StoredAccountManager credentials = null;
	/**
	 * Server transactions of incoming INVITEs, keyed by their top Via branch, so
	 * sendRequestTerminated can find the one a later message refers to.
	 */
	private Hashtable<String, ServerTransaction> serverTransactions = null;
	/**
	 * The transaction sendRinging stored. sendOk for an INVITE, sendDecline, sendNotFound and
	 * sendNotAcceptable answer on it, and create and store one from the request only when it is
	 * null.
	 */
	private ServerTransaction serverTransaction = null;
	/**
	 * The last request sent by sendRegister, sendInvite, sendBye or an authenticated retry;
	 * sendCancel and retryWithAuthentication act on it.
	 */
	private ClientTransaction clientTransaction = null;
	private CallIdHeader dialogCallId = null;
	private CallIdHeader registrationCallId = null;
	private Dialog dialog = null;
	/**
	 * The next CSeq handed to sendAck, starting at 1 and reset by resetSession.
	 */
	private long ackSequence = 1;
	/**
	 * Each REGISTER takes the next value, so the first carries CSeq 1 and the next 2, until
	 * resetRegistration sets it back to 1.
	 */
	private long registerSequence = 1;
	private String instanceId = "";

	public SipCallController() throws PeerUnavailableException {

		// Injection comes first, so the helper fields are set before any send method can run.
		ComponentHolder.INSTANCE.getComponent().inject(this);

		SipFactory sipFactory = SipFactory.getInstance();
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		messageFactory = sipFactory.createMessageFactory();

		serverTransactions = new Hashtable<String, ServerTransaction>();
	}

	public SipAccount getAccount() {
		return account;
	}

	/**
	 * The account registers and calls; credentials answer the digest challenges for it.
	 */
	public void setAccount(SipAccount account, StoredAccountManager credentials) {
		this.account = account;
		this.credentials = credentials;
	}

	public void setSipProvider(SipProvider sipProvider) {
		this.sipProvider = sipProvider;
	}

	/**
	 * The UUID sent as +sip.instance with every registration of this device.
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Builds a REGISTER to the account's domain with one TLS Via for the local endpoint and sends
	 * it on a new client transaction kept in clientTransaction, so a challenge can be answered by
	 * retryWithAuthentication. The Call-ID is created once and reused until resetRegistration, so
	 * each refresh and the unregister belong to the same registration.
	 */
	public void sendRegister(RegistrationStep step) throws SipException, ParseException, InvalidArgumentException {

		// set from and to headers
		FromHeader fromHeader = account.toFromHeader(addressFactory, headerFactory);
		ToHeader toHeader = account.toToHeader(addressFactory, headerFactory);

		// create a request URI that points to the sip domain
		SipURI registrationUri = addressFactory.createSipURI(account.getUserName(), account.getSipDomain());
		registrationUri.setTransportParam("tls");

		// create via header
		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();

		ViaHeader viaHeader = headerFactory.createViaHeader(
				localEndpoint.getSipAddress(),
				localEndpoint.getSipPort(),
				"TLS",
				null
		);
		// rport asks the server to reply to the source port it actually saw, which matters behind
		// NAT.
		viaHeader.setRPort();

		viaHeaders.add(viaHeader);

		// create a new CallId header if none exists yet
		if(registrationCallId == null)
			registrationCallId = sipProvider.getNewCallId();

		// create a new Cseq header
		CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(registerSequence++, Request.REGISTER);

		// create a new MaxForwards header
		MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

		// create registration request
		Request request = messageFactory.createRequest(
				registrationUri,
				Request.REGISTER,
				registrationCallId,
				cSeqHeader,
				fromHeader,
				toHeader,
				viaHeaders,
				maxForwards
		);

		// For either unregister step, Expires 0 with the wildcard Contact that the no-argument
		// createContactHeader builds asks the registrar to drop every binding of the user. Any
		// other step registers the local TLS address.
		if(step.equals(RegistrationStep.UNREGISTER) || step.equals(RegistrationStep.UNREGISTER_AUTHORIZATION)) {
			request.addHeader(headerFactory.createExpiresHeader(0));
			request.addHeader(headerFactory.createContactHeader());
		} else {
			SipURI localUri = addressFactory.createSipURI(account.getUserName(), localEndpoint.getSipAddress());
			localUri.setPort(localEndpoint.getSipPort());
			localUri.setTransportParam("tls");

			Address contactAddress = addressFactory.createAddress(localUri);
			contactAddress.setDisplayName(account.getDisplayName());

			ContactHeader contactHeader = headerFactory.createContactHeader(contactAddress);
			// 1800 seconds, the same value getRegistrationExpiry reports.
			contactHeader.setExpires(1800);
			// reg-id, +sip.instance and the Supported tags path and outbound are the SIP outbound
			// parameters. The instance URN has to be a quoted string, hence the escaped quotes.
			contactHeader.setParameter("reg-id", "1");
			contactHeader.setParameter("+sip.instance", "\"<urn:uuid:" + instanceId + ">\"");
			request.addHeader(contactHeader);
		}

		// The account label goes out as the only User-Agent token.
		String userAgent = account.getLabel();
		ArrayList<String> userAgentList = new ArrayList<String>();
		userAgentList.add(userAgent);
		request.addHeader(headerFactory.createUserAgentHeader(userAgentList));

		request.addHeader(headerFactory.createSupportedHeader("path, outbound"));

		// send request
		clientTransaction = sipProvider.getNewClientTransaction(request);
		clientTransaction.sendRequest();

		logger.info(logTag, ": REGISTER sent");
	}

	/**
	 * Accepts an incoming offer and returns its From and To URIs. Unless skipValidateMikey is set,
	 * it starts mikeyExchange and checks the caller's MIKEY message, using the From display name
	 * as the identity. It then polls every 100 ms until the exchange is connected, hands it the
	 * remote SDP and starts connectivity checks. An interrupt during the wait restores the
	 * thread's interrupt flag and surfaces as SdpException.
	 */
	public UriPair createSession(Message request, SessionDescription sdp, boolean skipValidateMikey) throws MikeySakkeException, SdpException {

		// create session
		FromHeader fromHeader = (FromHeader)request.getHeader(FromHeader.NAME);
		ToHeader toHeader = (ToHeader)request.getHeader(ToHeader.NAME);

		if(!skipValidateMikey) {
			String mikeyUsername = fromHeader.getAddress().getDisplayName();
			mikeyExchange.startAsync(false, true);
			// Validation strips key-mgmt from sdp, so parseRemoteSdp below receives the offer
			// without it.
			validateMikeyMessage(sdp, mikeyUsername);
		}

		// wait until the session is connected
		while(!mikeyExchange.isConnected()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SdpException("Interrupted while waiting for the session to connect");
			}
		}

		// Reached only once isConnected is true. When skipValidateMikey skips startAsync, the wait
		// above depends on the exchange having been started elsewhere.
		mikeyExchange.parseRemoteSdp(sdp);
		mikeyExchange.startConnectivity();

		UriPair uriPair = new UriPair(
				fromHeader.getAddress().getURI(),
				toHeader.getAddress().getURI()
		);

		logger.verbose(logTag, ": SipSession created");

		return uriPair;
	}

	/**
	 * Sends 180 Ringing carrying a fresh local SDP from buildSessionDescription(null), which
	 * blocks until mikeyExchange connects. The given server transaction, or a new one for the
	 * request when it is null, becomes the stored one. It is also filed under the request's top
	 * Via branch, so sendOk, sendDecline and sendRequestTerminated can answer on it later.
	 */
	public void sendRinging(Request request, ServerTransaction serverTransaction) throws SipException, ParseException, InvalidArgumentException, SdpException {

		this.serverTransaction = serverTransaction;
		Response response = messageFactory.createResponse(Response.RINGING, request);

		if(this.serverTransaction == null)
			this.serverTransaction = this.sipProvider.getNewServerTransaction(request);

		// add to server transactions
		ViaHeader viaHeader = (ViaHeader)request.getHeader(ViaHeader.NAME);
		String branch = viaHeader.getBranch();
		serverTransactions.put(branch, this.serverTransaction);

		// add sdp
		ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
		response.setContent(buildSessionDescription(null), contentTypeHeader);

		// send response
		this.serverTransaction.sendResponse(response);

		logger.info(logTag, ": RINGING sent");
	}

	/**
	 * Sends an ACK in the current dialog with the next ackSequence value: 1 after a reset, then 2,
	 * and so on. dialog must have been set by setDialog or by sendOk for an INVITE.
	 */
	public void sendAck() throws InvalidArgumentException, SipException {

		Request ack = dialog.createAck(ackSequence++);
		dialog.sendAck(ack);

		logger.info(logTag, ": ACK sent");
	}

	/**
	 * Sends 200 OK and returns it. With a transaction given, the bare response goes out on it.
	 * Without one, a Contact with the outbound ob parameter is added and the CSeq method picks the
	 * transaction. NOTIFY gets a new, unstored one. INVITE reuses the transaction sendRinging
	 * stored, adds an SDP answer and keeps its dialog for sendAck and sendBye. Any other method
	 * gets a new transaction that replaces the stored one.
	 */
	public Response sendOk(Request request, ServerTransaction transaction) throws SipException, ParseException, InvalidArgumentException, SdpException {

		Response response = messageFactory.createResponse(Response.OK, request);

		if(transaction == null) {
			SipURI localUri = addressFactory.createSipURI(account.getUserName(), localEndpoint.getSipAddress());
			localUri.setPort(localEndpoint.getSipPort());
			localUri.setParameter("ob", null);
			localUri.setTransportParam("tls");

			Address contactAddress = addressFactory.createAddress(localUri);
			contactAddress.setDisplayName(account.getDisplayName());

			response.addHeader(headerFactory.createContactHeader(contactAddress));

			CSeqHeader cSeqHeader = (CSeqHeader)request.getHeader(CSeqHeader.NAME);

			if(cSeqHeader.getMethod().equals(Request.NOTIFY)) {
				// NOTIFY is answered on its own new server transaction
				ServerTransaction newServerTransaction = sipProvider.getNewServerTransaction(request);
				newServerTransaction.sendResponse(response);
			} else {
				if(cSeqHeader.getMethod().equals(Request.INVITE)) {
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					// The answer copies session id, version and name from the INVITE's own SDP.
					response.setContent(buildSessionDescription(request).toString(), contentTypeHeader);
					dialog = serverTransaction.getDialog();
				} else {
					serverTransaction = sipProvider.getNewServerTransaction(request);
				}

				serverTransaction.sendResponse(response);
			}
		} else {
			transaction.sendResponse(response);
		}

		logger.verbose(logTag, ": OK sent");

		return response;
	}

	public void setDialogCallId(CallIdHeader dialogCallId) {
		this.dialogCallId = dialogCallId;
	}


	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}


	/**
	 * Answers a challenge on the current client transaction. The stack's AuthenticationHelper,
	 * given the stored credentials, builds the authorised copy of the request on a new
	 * transaction. That transaction replaces clientTransaction, so a later CANCEL or a further
	 * challenge applies to it. Nothing is sent when there is no stack or the helper returns no
	 * transaction.
	 */
	public void retryWithAuthentication(Response response) throws SipException {

		AuthenticationHelper authenticationHelper = sipStackManager.getAuthenticationHelper(credentials, headerFactory);
		ClientTransaction retryTransaction = null;

		if(authenticationHelper != null)
			retryTransaction = authenticationHelper.handleChallenge(response, clientTransaction, sipProvider, 5);

		if(retryTransaction != null){
			clientTransaction = retryTransaction;
			clientTransaction.sendRequest();
		}

	}


	/**
	 * Sends a BYE inside the current dialog; its transaction becomes clientTransaction.
	 */
	public void sendBye() throws SipException {

		Request byeRequest = dialog.createRequest(Request.BYE);
		clientTransaction = sipProvider.getNewClientTransaction(byeRequest);
		dialog.sendRequest(clientTransaction);

		logger.info(logTag, ": BYE sent");

	}

	/**
	 * The CANCEL is built from the last client transaction, normally the INVITE from sendInvite,
	 * and sent through the provider outside any transaction.
	 */
	public void sendCancel() throws SipException {

		// generate cancel request from the current client transaction
		Request cancel = clientTransaction.createCancel();

		sipProvider.sendRequest(cancel);

		logger.info(logTag, ": CANCEL sent");

	}

	/**
	 * Checks the caller's MIKEY message from the a=key-mgmt attribute against the identity formed
	 * from mikeyUsername plus the fixed domain suffix, then removes the attribute. The sdp must
	 * carry key-mgmt.
	 */
	private void validateMikeyMessage(SessionDescription sdp, String mikeyUsername) throws MikeySakkeException, SdpException {
		// setup modules first to start engine
		keyManager.setupModules(KeyManager.WrapperType.AUDIO_VIDEO);

		String keyValue = sdp.getAttribute("key-mgmt");
		// Drops the six characters of the "mikey " prefix, the form sendInvite writes, so "mikey
		// ABC" leaves "ABC".
		keyValue = keyValue.substring(6);

		// append the domain to form the MIKEY identity
		mikeyUsername = mikeyUsername + "@voip.example";

		keyManager.validateMikeyMessage(KeyManager.WrapperType.AUDIO_VIDEO, keyValue, mikeyUsername, true);

		// Removing it keeps key-mgmt out of the SDP that createSession then passes to
		// parseRemoteSdp.
		sdp.removeAttribute("key-mgmt");
		logger.verbose(logTag, "Mikey message successfully validated");
	}


	/**
	 * Sends 486 Busy Here on a new server transaction that is not stored, so the current call's
	 * transactions are left untouched.
	 */
	public void sendBusyHere(Request request) throws SipException, ParseException, InvalidArgumentException {

		Response response = messageFactory.createResponse(Response.BUSY_HERE, request);
		ServerTransaction newServerTransaction = sipProvider.getNewServerTransaction(request);
		newServerTransaction.sendResponse(response);

		logger.info(logTag, ": BUSY HERE sent");

	}

	/**
	 * Looks up the server transaction that sendRinging stored under the top Via branch of the
	 * given message. Only while that transaction is still TRYING or PROCEEDING is its original
	 * request answered with 487. If the transaction has already had a final answer, or none exists
	 * under that branch, nothing is sent.
	 */
	public void sendRequestTerminated(Response responseReceived) throws SipException, ParseException, InvalidArgumentException {

		// get transaction
		ViaHeader viaHeader = (ViaHeader)responseReceived.getHeader(ViaHeader.NAME);
		String branch = viaHeader.getBranch();
		ServerTransaction transaction = serverTransactions.get(branch);

		// see if is still in trying or proceeding
		if(transaction != null
				&& (transaction.getState().equals(TransactionState.TRYING) 
						|| transaction.getState().equals(TransactionState.PROCEEDING))) {
			// send request terminated
			Request requestToTerminate = transaction.getRequest();
			Response requestTerminated = messageFactory.createResponse(Response.REQUEST_TERMINATED, requestToTerminate);
			transaction.sendResponse(requestTerminated);
		}

		logger.info(logTag, ": REQUEST TERMINATED sent");

	}

	/**
	 * Sends 404 on the stored server transaction, or on a new one that then becomes the stored
	 * one.
	 */
	public void sendNotFound(Request request) throws SipException, ParseException, InvalidArgumentException {

		Response response = messageFactory.createResponse(Response.NOT_FOUND, request);

		if(serverTransaction == null)
			serverTransaction = sipProvider.getNewServerTransaction(request);
		serverTransaction.sendResponse(response);

		logger.info(logTag, ": NOT FOUND sent");

	}

	/**
	 * Sends 488 Not Acceptable Here on the given transaction if there is one, otherwise on the
	 * stored one, otherwise on a new one from the request, which is then stored.
	 */
	public void sendNotAcceptable(Request request, ServerTransaction transaction) throws SipException, ParseException, InvalidArgumentException {
		Response response = messageFactory.createResponse(488, request);

		if (transaction == null) {
			if (serverTransaction == null) {
				serverTransaction = sipProvider.getNewServerTransaction(request);
				transaction = serverTransaction;
			} else {
				transaction = serverTransaction;
			}
		}

		transaction.sendResponse(response);

		logger.info(logTag, ": NOT ACCEPTABLE HERE sent");

	}


	/**
	 * Builds the local SDP with origin and connection set to the endpoint's IPv4 address. It then
	 * blocks in 100 ms steps until mikeyExchange connects and passes the description to
	 * initSession before returning it. For an offer (null request), id and version share one
	 * random value below 1e8, so Math.random() = 0.25 gives 25,000,000 for both, and the name is
	 * call. For an answer, all three are copied from the request body.
	 */
	private SessionDescription buildSessionDescription(Request  request) throws SdpException {

		SessionDescription sessionDescription = new NistSdpFactory().createSessionDescription();

		long sessionId;
		long sessionVersion;
		String sessionName;

		if(request == null) {
			double versionTime = Math.random() * 1e8d;
			// Values stay below 100,000,000, well inside int range, so the cast only drops the
			// fraction.
			sessionId = (int)versionTime;
			sessionVersion = (int)versionTime;
			sessionName = "call";
		} else {
			// The request body must hold SDP with origin and session name lines for the getters
			// below.
			SessionDescription remoteDescription = new NistSdpFactory().createSessionDescription(new String(request.getRawContent()));

			sessionId = remoteDescription.getOrigin().getSessionId();
			sessionVersion = remoteDescription.getOrigin().getSessionVersion();
			sessionName = remoteDescription.getSessionName().getValue();
		}

		OriginField originField = new OriginField();
		originField.setUsername(account.getDisplayName());
		originField.setSessionId(sessionId);
		originField.setSessVersion(sessionVersion);
		originField.setNetworkType("IN");
		originField.setAddressType("IP4");
		originField.setAddress(localEndpoint.getSipAddress());

		SessionNameField sessionNameField = new SessionNameField();
		sessionNameField.setSessionName(sessionName);

		ConnectionField connectionField = new ConnectionField();
		connectionField.setNetworkType("IN");
		connectionField.setAddressType("IP4");
		connectionField.setAddress(localEndpoint.getSipAddress());

		sessionDescription.setOrigin(originField);
		sessionDescription.setSessionName(sessionNameField);
		sessionDescription.setConnection(connectionField);

		// wait until the session is connected
		while(!mikeyExchange.isConnected()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SdpException("Interrupted while waiting for the session to connect");
			}
		}

		mikeyExchange.initSession(sessionDescription);

		return sessionDescription;
	}

	/**
	 * Calls number at the account's domain. The INVITE gets a new Call-ID, which becomes the dialog
	 * Call-ID so that the responses pass SipManager's filter, and it carries our offer with the
	 * MIKEY message for the callee in a=key-mgmt. Building the offer blocks until mikeyExchange
	 * connects, so the ICE agent must have been started.
	 */
	public void sendInvite(String number) throws SipException, ParseException, InvalidArgumentException, SdpException, MikeySakkeException {

		FromHeader fromHeader = account.toFromHeader(addressFactory, headerFactory);
		// The tag is the hex bit pattern of a random double; 0.5 would give 3fe0000000000000.
		fromHeader.setTag(Long.toHexString(Double.doubleToLongBits(Math.random())));

		SipURI calleeUri = addressFactory.createSipURI(number, account.getSipDomain());
		Address calleeAddress = addressFactory.createAddress(calleeUri);
		ToHeader toHeader = headerFactory.createToHeader(calleeAddress, null);

		SipURI requestUri = addressFactory.createSipURI(number, account.getSipDomain());
		requestUri.setTransportParam("tls");

		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		ViaHeader viaHeader = headerFactory.createViaHeader(localEndpoint.getSipAddress(), localEndpoint.getSipPort(), "TLS", null);
		viaHeader.setRPort();
		viaHeaders.add(viaHeader);

		dialogCallId = sipProvider.getNewCallId();

		// Each INVITE starts at CSeq 1 under its new Call-ID.
		Request request = messageFactory.createRequest(
				requestUri,
				Request.INVITE,
				dialogCallId,
				headerFactory.createCSeqHeader(1L, Request.INVITE),
				fromHeader,
				toHeader,
				viaHeaders,
				headerFactory.createMaxForwardsHeader(70)
		);

		SipURI localUri = addressFactory.createSipURI(account.getUserName(), localEndpoint.getSipAddress());
		localUri.setPort(localEndpoint.getSipPort());
		// ob marks the Contact as an outbound flow, the same as in sendOk.
		localUri.setParameter("ob", null);
		localUri.setTransportParam("tls");
		Address contactAddress = addressFactory.createAddress(localUri);
		contactAddress.setDisplayName(account.getDisplayName());
		request.addHeader(headerFactory.createContactHeader(contactAddress));

		// The same MIKEY identity form that validateMikeyMessage expects from a caller.
		keyManager.setupModules(KeyManager.WrapperType.AUDIO_VIDEO);
		String mikeyMessage = keyManager.createMikeyMessage(KeyManager.WrapperType.AUDIO_VIDEO, number + "@voip.example");

		// SessionDescription.setAttribute only changes an attribute already there, so key-mgmt is
		// added to the attribute list.
		SessionDescription offer = buildSessionDescription(null);
		Vector<Object> attributes = offer.getAttributes(true);
		attributes.add(new NistSdpFactory().createAttribute("key-mgmt", "mikey " + mikeyMessage));
		offer.setAttributes(attributes);

		ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
		request.setContent(offer.toString(), contentTypeHeader);

		// Stored so that sendCancel and retryWithAuthentication act on this INVITE.
		clientTransaction = sipProvider.getNewClientTransaction(request);
		clientTransaction.sendRequest();

		logger.info(logTag, ": INVITE sent");
	}

	/**
	 * 603 on the transaction stored by sendRinging, for an incoming call the user refused.
	 */
	public void sendDecline(Request request) throws SipException, ParseException, InvalidArgumentException {

		Response response = messageFactory.createResponse(Response.DECLINE, request);

		if(serverTransaction == null)
			serverTransaction = sipProvider.getNewServerTransaction(request);
		// As in sendNotFound, a null stored transaction is replaced by a new one that stays
		// stored.
		serverTransaction.sendResponse(response);

		logger.info(logTag, ": DECLINE sent");
	}

	/**
	 * Ends a dialog nobody wants any more, such as one a late 200 created after the call was
	 * given up: its INVITE is acknowledged and a BYE follows.
	 */
	public void closeDialog() throws SipException, InvalidArgumentException {

		if(dialog == null)
			return;

		// The ACK takes the dialog's local CSeq, which is the INVITE's number, as an ACK for a 2xx
		// must.
		Request ack = dialog.createAck(dialog.getLocalSeqNumber());
		dialog.sendAck(ack);

		Request byeRequest = dialog.createRequest(Request.BYE);
		ClientTransaction byeTransaction = sipProvider.getNewClientTransaction(byeRequest);
		dialog.sendRequest(byeTransaction);
		// Cleared so that a repeated call returns at once.
		dialog = null;

		logger.info(logTag, ": dialog closed");
	}

	/**
	 * Clears call state only; the registration Call-ID, CSeq and provider stay, so refreshes
	 * continue in the same registration.
	 */
	public void resetSession() {
		serverTransactions.clear();
		serverTransaction = null;
		clientTransaction = null;
		dialog = null;
		dialogCallId = null;
		ackSequence = 1;
	}

	/**
	 * After this, setSipProvider must be called again before sendRegister, whose next REGISTER
	 * then gets a new Call-ID and CSeq 1.
	 */
	public void resetRegistration() {
		registrationCallId = null;
		registerSequence = 1;
		sipProvider = null;
	}

	/**
	 * Matches the Contact expires value that sendRegister sets.
	 */
	public int getRegistrationExpiry() {
		return 1800;
	}

	public CallIdHeader getDialogCallId() {
		return dialogCallId;
	}

	public CallIdHeader getRegistrationCallId() {
		return registrationCallId;
	}



}
