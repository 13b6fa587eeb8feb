/*
 * A SIP phone on the test side that plays the far end of a call. The test thread calls register,
 * then either awaitInvite, ring and answer (or refuse) for calls from the app, or call and
 * awaitAnswer for calls to it, and ends with hangUp and close. The jain-sip stack delivers
 * requests and responses to the SipListener methods on its own threads. Those methods store
 * transactions, the dialog and the last challenge in fields, then queue the method or status code
 * for expect to read in order. Once the ICE callback reports the media paths, a daemon thread
 * sends keyed audio, plus video while cameraOn is set, until closeIce clears the sending flag.
 */
package com.mivetor.anchor;

import com.mivetor.anchor.media.AudioSession;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.models.KeyMaterial;
import com.mivetor.anchor.sip.IceSession;

import org.opentelecoms.javax.sdp.NistSdpFactory;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sdp.fields.ConnectionField;
import gov.nist.javax.sdp.fields.OriginField;
import gov.nist.javax.sdp.fields.SessionNameField;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import unnamed.CallListener;
import unnamed.CallSession;
import unnamed.MediaFrame;
import unnamed.RtpListener;
import unnamed.RtpReceiver;
import unnamed.RtpSession;

/**
 * The other end of the app's calls: a SIP phone on this machine, in the test's JVM, with its own
 * jain-sip stack registered over TLS at the test SIP server (Kamailio, 127.0.0.1:5061) as a user
 * of its own. It speaks what the app expects: SDP offers and answers with the ICE data of an ice4j
 * agent of its own (an IceSession, the app's ICE class), and MIKEY messages for its own identity
 * (USER@voip.example) made and checked by the native stand-in through KeyManager's functions.
 * Once ICE has chosen the path it sends a 20 ms audio frame every 20 ms, keyed like the app's, and
 * counts the frames it receives that decrypt; it sends video frames on request and counts the
 * ones it gets.
 */
final class SipPeer implements SipListener {

    /**
     * Host part of every request URI and of the From and To addresses; also the SIP domain given
     * with the digest credentials.
     */
    static final String DOMAIN = "127.0.0.1";

    final String user;
    private final String password;
    private final SipStack stack;
    private final SipProvider provider;
    /**
     * The local TLS port this stack listens on; it is put into the Via and Contact headers so that
     * responses and incoming requests reach this stack.
     */
    private final int port;
    private final AddressFactory af;
    private final HeaderFactory hf;
    private final MessageFactory mf;

    /** Methods of the requests and codes of the responses that reached this phone, in order. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Transaction of the last request sent. authenticate answers the challenge on it and replaces
     * it with the transaction of the resent request.
     */
    private ClientTransaction clientTransaction;
    /**
     * Set by processRequest when the app's INVITE arrives. respond builds every reply from these
     * fields, so ring, answer and refuse need awaitInvite first.
     */
    private ServerTransaction inviteTransaction;
    private Request invite;
    /**
     * Written on the stack's threads (a 200 to an INVITE, an ACK) and by answer, and read by
     * hangUp on the test thread, hence volatile.
     */
    private volatile Dialog dialog;
    /**
     * CSeq of the next REGISTER, raised after each use so that every REGISTER from this peer has a
     * higher number than the one before.
     */
    private long registerSeq = 1;

    /**
     * Native key-exchange module for this peer's identity. It checks the app's MIKEY messages,
     * creates this peer's own messages and keys the media buffers.
     */
    private final Object mikeyModule;
    private IceSession ice;
    private RtpSession audio;
    private RtpSession video;
    /**
     * Cleared by closeIce to end the sender thread's loop; volatile because that thread reads it.
     */
    private volatile boolean sending;
    /**
     * Counters the tests read. Audio counts only payloads that decrypt and decode to non-empty
     * output; video counts every payload it receives.
     */
    final AtomicInteger audioFramesIn = new AtomicInteger();
    final AtomicInteger videoFramesIn = new AtomicInteger();

    SipPeer(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        Properties properties = new Properties();
        // Gives each peer's stack its own name, built from the user.
        properties.setProperty("javax.sip.STACK_NAME", "peer-" + user);
        SipFactory factory = SipFactory.getInstance();
        stack = factory.createSipStack(properties);
        ((SipStackExt) stack).setEnabledCipherSuites(((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).getDefaultCipherSuites());
        af = factory.createAddressFactory();
        hf = factory.createHeaderFactory();
        mf = factory.createMessageFactory();
        // Binding port 0 lets the OS pick a free port. The probe socket is then closed so that the
        // TLS listening point can take that port.
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        ListeningPoint point = stack.createListeningPoint("127.0.0.1", port, ListeningPoint.TLS);
        provider = stack.createSipProvider(point);
        provider.addSipListener(this);

        KeyMaterial material = new KeyMaterial();
        material.setNotEmpty();
        // The identity is this user at the same fixed domain that call uses for the app's user,
        // with a key material object marked non-empty.
        mikeyModule = KeyManager.SetupKeyExchangeModules(user + "@voip.example", "https://kms.example", "kms.example", material, "");
    }

    /** REGISTER with the digest challenge answered; waits for the 200. */
    void register() throws Exception {
        // request sets CSeq 1; the header set on the next line replaces it with the registration
        // counter.
        Request request = request(Request.REGISTER, user);
        request.setHeader(hf.createCSeqHeader(registerSeq++, Request.REGISTER));
        ContactHeader contact = contact();
        // Asks the registrar to keep the binding for 600 seconds.
        contact.setExpires(600);
        request.addHeader(contact);
        send(request);
        // The server first challenges with 401. authenticate resends the request with credentials,
        // and the 200 then confirms the registration.
        expect("401");
        authenticate();
        expect("200");
    }

    // ------------------------------------------------------------------ calls from the app

    /** Waits for the app's INVITE, checks its MIKEY message and starts ICE on its offer. */
    void awaitInvite() throws Exception {
        // processRequest queues the event only after storing the request and its server
        // transaction, so both are ready here.
        expect("INVITE");
        SessionDescription offer = new NistSdpFactory().createSessionDescription(new String(invite.getRawContent()));
        // The key-mgmt attribute holds "mikey " followed by the Base64 message, the same form call
        // builds. The prefix is cut off before decoding.
        String mikey = offer.getAttribute("key-mgmt").substring("mikey ".length());
        byte[] message = Base64.getDecoder().decode(mikey);
        // Any non-zero result from the validation counts as failure.
        if (KeyManager.ValidateMikeyMessage(mikeyModule, message, message.length, null, null, false, false, null) != 0) {
            throw new AssertionError("the app's MIKEY message does not validate");
        }
        // Starts ICE as the non-controlling side. The app's offer is passed in so connectivity
        // checks start as soon as the local agent is up.
        startIce(false, offer);
    }

    void ring() throws Exception {
        // A provisional 180 with no body; respond gives it the same To tag the final response will
        // carry.
        respond(Response.RINGING, null);
    }

    void answer() throws Exception {
        // The answer SDP comes from the ICE session started in awaitInvite. The dialog is taken
        // once the 200 is sent, so hangUp can send a BYE.
        respond(Response.OK, description(false));
        dialog = inviteTransaction.getDialog();
    }

    /** A final refusal of the INVITE: 486 busy, 603 declined, 408 timeout... */
    void refuse(int code) throws Exception {
        // Codes of 300 and above get no Contact header in respond. The ICE session started in
        // awaitInvite is closed because no media will follow.
        respond(code, null);
        closeIce();
    }

    // ------------------------------------------------------------------ calls to the app

    /** INVITE with an ICE offer and a MIKEY message for the app's user; answers the proxy's challenge. */
    void call(String appUser) throws Exception {
        // Starts ICE as the controlling side with no remote SDP yet; connectivity checks begin
        // when processResponse receives the 200 carrying the app's answer.
        startIce(true, null);
        SessionDescription offer = description(true);
        // Creates a message for the app user's identity and places it in the offer as key-mgmt
        // "mikey <Base64>", the form awaitInvite expects from the app.
        byte[] message = KeyManager.CreateMikeyMessage(mikeyModule, appUser + "@voip.example", null, false, null);
        // getAttributes(true) creates the vector if the offer has no attributes yet.
        Vector<Object> attributes = offer.getAttributes(true);
        attributes.add(new NistSdpFactory().createAttribute("key-mgmt", "mikey " + Base64.getEncoder().encodeToString(message)));
        offer.setAttributes(attributes);

        Request request = request(Request.INVITE, appUser);
        request.addHeader(contact());
        request.setContent(offer.toString(), hf.createContentTypeHeader("application", "sdp"));
        send(request);
        // The proxy demands credentials with a 407, so authenticate resends the INVITE. The app's
        // 200 is awaited separately in awaitAnswer.
        expect("407");
        authenticate();
    }

    /** Waits for the app's 200; processResponse gives its answer to ICE and acknowledges it. */
    void awaitAnswer() throws Exception {
        // The 200 is queued last in processResponse, so by the time it is taken here the answer
        // has been given to ICE and the ACK attempted.
        expect("200");
    }

    void hangUp() throws Exception {
        // Needs a dialog from answer, an ACK or a 200 to an INVITE, so it works only on an
        // established call.
        Request bye = dialog.createRequest(Request.BYE);
        dialog.sendRequest(provider.getNewClientTransaction(bye));
        expect("200");
        // ICE and media stop only after the app confirms the BYE with a 200.
        closeIce();
    }

    // ------------------------------------------------------------------ events

    /** The next request method or response code; fails unless it is the given one within 30 s. */
    void expect(String event) throws InterruptedException {
        String next;
        do {
            // The 30 s limit applies to each poll, so every skipped provisional response restarts
            // it.
            next = events.poll(30, TimeUnit.SECONDS);
            if (next == null) {
                throw new AssertionError("peer " + user + ": no " + event + " within 30 s");
            }
        } while (next.equals("100") || next.equals("183"));
        if (!next.equals(event)) {
            throw new AssertionError("peer " + user + ": got " + next + " instead of " + event);
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.INVITE)) {
                invite = request;
                // Uses the stack's transaction if there is one, otherwise creates one, so the
                // later responses always have a server transaction to go on.
                inviteTransaction = event.getServerTransaction() != null ? event.getServerTransaction()
                        : provider.getNewServerTransaction(request);
            } else if (method.equals(Request.BYE) || method.equals(Request.CANCEL)) {
                ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                        : provider.getNewServerTransaction(request);
                transaction.sendResponse(mf.createResponse(Response.OK, request));
                // A CANCEL also ends the pending INVITE with 487 Request Terminated, after the 200
                // for the CANCEL itself.
                if (method.equals(Request.CANCEL) && inviteTransaction != null) {
                    inviteTransaction.sendResponse(mf.createResponse(Response.REQUEST_TERMINATED, invite));
                }
                closeIce();
            } else if (method.equals(Request.ACK)) {
                // An ACK to this peer's 200 gives the dialog that hangUp later uses.
                dialog = event.getDialog();
            }
        } catch (Exception e) {
            // Failures are only printed; the method is still queued so a waiting expect sees it.
            System.out.println("peer " + user + ": " + method + " failed: " + e);
        }
        events.add(method);
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        if (response.getStatusCode() == 401 || response.getStatusCode() == 407) {
            // Kept for authenticate, which runs after expect takes this code from the queue; it is
            // stored before the code is queued.
            lastChallenge = response;
        }
        if (response.getStatusCode() == Response.OK && method.equals(Request.INVITE)) {
            try {
                dialog = event.getDialog();
                SessionDescription answer = new NistSdpFactory().createSessionDescription(new String(response.getRawContent()));
                ice.parseRemoteSdp(answer);
                ice.startConnectivity();
                // The ACK takes its sequence number from the 200's CSeq, so it matches whichever
                // INVITE that 200 answers.
                dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            } catch (Exception e) {
                System.out.println("peer " + user + ": ACK failed: " + e);
            }
        }
        // Queued last, so a test that has taken a 200 for an INVITE knows the ICE setup and ACK
        // have already been attempted.
        events.add(String.valueOf(response.getStatusCode()));
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Queued as TIMEOUT, so a pending expect fails on that event instead of waiting out its 30
        // s.
        events.add("TIMEOUT");
    }

    /**
     * IO errors, ended transactions and ended dialogs are ignored; only requests, responses and
     * timeouts reach the queue.
     */
    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
    }

    // ------------------------------------------------------------------ media

    /** Whether video frames (176x144 YUV 4:2:0, one NAL unit each) go out, one every 100 ms. */
    volatile boolean cameraOn;

    private void startIce(boolean controlling, SessionDescription remote) throws Exception {
        // A new session per call, replacing any earlier one.
        ice = new IceSession();
        // The callback is a dynamic proxy. onMediaReady starts media on the audio and video paths,
        // onIceFailed queues ICE_FAILED, and every other CallListener method returns null.
        ice.setCallback((CallListener) Proxy.newProxyInstance(CallListener.class.getClassLoader(),
                new Class<?>[] {CallListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMediaReady")) {
                        startMedia((CallSession) args[0], (CallSession) args[1]);
                    } else if (method.getName().equals("onIceFailed")) {
                        events.add("ICE_FAILED");
                    }
                    return null;
                }));
        ice.startAsync(controlling, false);
        // Polls every 50 ms for up to 20 s until isConnected returns true. Running out of time is
        // not treated as an error; the code goes on either way.
        long end = System.currentTimeMillis() + 20000;
        while (!ice.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Only when answering an offer: the remote ICE data is applied and checks start at once.
        if (remote != null) {
            ice.parseRemoteSdp(remote);
            ice.startConnectivity();
        }
    }

    private void closeIce() {
        // Clearing the flag first makes the sender thread leave its loop at its next check.
        sending = false;
        // Each part may be null if ICE or media never started, for example when a call is refused.
        if (audio != null) {
            audio.stop();
        }
        if (video != null) {
            video.stop();
        }
        if (ice != null) {
            ice.close();
        }
    }

    private void startMedia(CallSession audioPath, CallSession videoPath) {
        // Two separate buffers, one for sending and one for receiving, each keyed from the same
        // module.
        ByteBuffer encoder = keyed();
        ByteBuffer decoder = keyed();
        // Audio uses payload type 96 and video 97. A received audio frame counts only when
        // decryption and decoding return bytes.
        audio = new RtpSession(audioPath.getRtpSocket(), audioPath.getRtcpSocket(), 96, receiver(frame -> {
            if (AudioSession.DecryptAndDecodeAudio(decoder, frame, frame.length).length > 0) {
                audioFramesIn.incrementAndGet();
            }
        }));
        audio.start(audioPath.toRtpListener());
        video = new RtpSession(videoPath.getRtpSocket(), videoPath.getRtcpSocket(), 97, receiver(frame -> videoFramesIn.incrementAndGet()));
        video.start(videoPath.toRtpListener());

        sending = true;
        Thread sender = new Thread(() -> {
            // 320 samples per 20 ms frame is 16000 samples a second, so a sine with a 32-sample
            // period and amplitude 8000 gives a 500 Hz tone.
            short[] tone = new short[320];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 32));
            }
            // One header byte plus a 176x144 YUV 4:2:0 picture: 176*144*3/2 = 38016 bytes, 38017
            // in all, with everything after the first byte left zero.
            byte[] picture = new byte[1 + 176 * 144 * 3 / 2];
            picture[0] = 0x65;
            long timestamp = 0;
            try {
                // Each pass sends one audio frame and sleeps 20 ms. The loop ends when closeIce
                // clears sending or when a send throws.
                for (int n = 0; sending; n++) {
                    audio.send(new byte[][] {AudioSession.EncodeAndEncryptAudio(encoder, tone, tone.length)}, null,
                            new boolean[] {true}, timestamp, null);
                    // Video goes out on every fifth pass, one frame per 100 ms, while cameraOn is
                    // set.
                    if (cameraOn && n % 5 == 0) {
                        // The audio timestamp counts 16000 units per second; times 90/16 it
                        // becomes a 90000-per-second clock. For example, 320 after the first frame
                        // becomes 1800.
                        video.send(new byte[][] {picture}, null, new boolean[] {true}, timestamp * 90 / 16, null);
                    }
                    timestamp += tone.length;
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                System.out.println("peer " + user + ": sending ended: " + e);
            }
        }, "peer-media");
        // A daemon thread, so a sender left running does not keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
    }

    /** A native session buffer with the key this call's MIKEY exchange established. */
    private ByteBuffer keyed() {
        // A new 256-byte direct buffer on each call, filled by SetKey from mikeyModule.
        ByteBuffer buffer = ByteBuffer.allocateDirect(256);
        KeyManager.SetKey(mikeyModule, buffer, (char) 2);
        return buffer;
    }

    private static RtpReceiver receiver(java.util.function.Consumer<byte[]> onPayload) {
        return new RtpReceiver() {
            @Override
            public void onFrame(MediaFrame mediaFrame, RtpListener rtpListener) {
                // Passes on every payload of a frame. getPayloadType returns 1 for any type it is
                // given.
                for (byte[] payload : mediaFrame.getFrames()) {
                    onPayload.accept(payload);
                }
            }

            @Override
            public int getPayloadType(int payloadType) {
                return 1;
            }
        };
    }

    // ------------------------------------------------------------------ messages

    private SessionDescription description(boolean offer) throws Exception {
        // Session id 1 for offers and 2 for answers; the origin and the connection both give
        // 127.0.0.1.
        SessionDescription sdp = new NistSdpFactory().createSessionDescription();
        OriginField origin = new OriginField();
        origin.setUsername(user);
        origin.setSessionId(offer ? 1 : 2);
        origin.setSessVersion(1);
        origin.setNetworkType("IN");
        origin.setAddressType("IP4");
        origin.setAddress("127.0.0.1");
        SessionNameField name = new SessionNameField();
        name.setSessionName("call");
        ConnectionField connection = new ConnectionField();
        connection.setNetworkType("IN");
        connection.setAddressType("IP4");
        connection.setAddress("127.0.0.1");
        sdp.setOrigin(origin);
        sdp.setSessionName(name);
        sdp.setConnection(connection);
        // ice must already exist, so this runs only after startIce; it adds this session's ICE
        // data to the description.
        ice.initSession(sdp);
        return sdp;
    }

    private Request request(String method, String to) throws Exception {
        // The request URI and To name the target user at DOMAIN over TLS. The From tag is the
        // first 8 characters of a random UUID.
        SipURI uri = af.createSipURI(to, DOMAIN);
        uri.setTransportParam("tls");
        Address from = af.createAddress(af.createSipURI(user, DOMAIN));
        from.setDisplayName(user);
        ViaHeader via = hf.createViaHeader("127.0.0.1", port, "TLS", null);
        // rport asks the server to reply to the port the request came from.
        via.setRPort();
        // CSeq starts at 1 here; register replaces it with its own counter.
        return mf.createRequest(uri, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                hf.createFromHeader(from, UUID.randomUUID().toString().substring(0, 8)),
                hf.createToHeader(af.createAddress(af.createSipURI(to, DOMAIN)), null),
                new ArrayList<>(Collections.singletonList(via)), hf.createMaxForwardsHeader(70));
    }

    private ContactHeader contact() throws Exception {
        // This peer's own address and listening port over TLS, so the server can route requests to
        // this stack.
        SipURI uri = af.createSipURI(user, "127.0.0.1");
        uri.setPort(port);
        uri.setTransportParam("tls");
        return hf.createContactHeader(af.createAddress(uri));
    }

    private void send(Request request) throws Exception {
        // Kept in the field so authenticate can answer a challenge to this request.
        clientTransaction = provider.getNewClientTransaction(request);
        clientTransaction.sendRequest();
    }

    private void respond(int code, SessionDescription body) throws Exception {
        Response response = mf.createResponse(code, invite);
        javax.sip.header.ToHeader to = (javax.sip.header.ToHeader) response.getHeader(javax.sip.header.ToHeader.NAME);
        // The To tag is derived from the Call-ID's hash, so a 180 and the final response to the
        // same INVITE carry the same tag.
        if (to.getTag() == null) {
            to.setTag("peer" + Integer.toHexString(invite.getHeader("Call-ID").hashCode()));
        }
        // Only responses below 300, such as 180 and 200, get a Contact header.
        if (code < 300) {
            response.addHeader(contact());
        }
        if (body != null) {
            response.setContent(body.toString(), hf.createContentTypeHeader("application", "sdp"));
        }
        inviteTransaction.sendResponse(response);
    }

    /** Sends the last request again with the digest credentials the challenge asks for. */
    private void authenticate() throws Exception {
        // These credentials are offered for any realm: the lambda below ignores the transaction
        // and the realm it is given.
        UserCredentials credentials = new UserCredentials() {
            public String getUserName() {
                return user;
            }

            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return DOMAIN;
            }
        };
        // Builds the resent request from lastChallenge and the old transaction, and returns its
        // new transaction, which becomes the current one and is then sent.
        clientTransaction = ((SipStackExt) stack).getAuthenticationHelper((transaction, realm) -> credentials, hf)
                .handleChallenge(lastChallenge, clientTransaction, provider, 5);
        clientTransaction.sendRequest();
    }

    /**
     * Volatile because processResponse writes it on the stack's thread and authenticate reads it
     * on the test thread.
     */
    private volatile Response lastChallenge;

    void close() {
        // Stops media and ICE first, then the SIP stack.
        closeIce();
        stack.stop();
    }
}
