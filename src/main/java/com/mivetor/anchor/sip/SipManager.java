/*
 * Drives one SIP account's registration and at most one call at a time, recording progress in a
 * CallState field. Public methods such as register, makeCall, answerCall and endCall send messages
 * through the SipCallController and change the state. Incoming requests and responses arrive
 * through processRequest and processResponse. These drop messages whose Call-ID does not match and
 * then call, by reflection, the private handleRequest.../handleResponse... method that
 * SipRequestHandlers or SipResponseHandlers names. resetCall ends a call but keeps the
 * registration, while close returns everything to IDLE: call, refresh timer, invite retry,
 * listening and heartbeat. The injected fields and setSessionHandler must be in place before
 * register, and INVITEs are only taken once a 200 to the REGISTER has moved the state to READY.
 */
package com.mivetor.anchor.sip;

import android.content.Context;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;
import com.mivetor.anchor.security.exception.MikeySakkeException;
import org.opentelecoms.javax.sdp.NistSdpFactory;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.InvalidArgumentException;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.ListeningPointExt;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AndroidLogger;
import unnamed.CallListener;
import unnamed.CallState;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.RegistrationListener;
import unnamed.RegistrationStep;
import unnamed.SipAddress;
import unnamed.SipRequestHandlers;
import unnamed.SipResponseHandlers;
import unnamed.UriPair;

public class SipManager implements SipListener {
    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Package-private so that SipManagerMembersInjector, in the same package, can assign these
     * three; they stay null until it has run.
     */
    SipStackManager transport;
    IceSession mediaManager;
    Context context;

    /**
     * Dereferenced without a null check by register, sendHeartbeat, processRequest and
     * processResponse, so it must be set before any of them runs; only resetCall and close guard
     * against null.
     */
    private SipCallController sessionHandler = null;
    /**
     * Starts as IDLE in the constructor and is written only through setState; getState reads it
     * without the lock.
     */
    private CallState state = null;
    /**
     * Set from the SDP of an accepted INVITE or of the 200 to our own INVITE; while non-null,
     * checkSession answers further INVITEs as busy.
     */
    private UriPair currentSession = null;
    private SipAddress pendingSession = null;
    /**
     * The ringing INVITE, kept so that answerCall, rejectCall and endCall can answer it; resetCall
     * clears it.
     */
    private Request pendingRequest = null;
    private String pendingText = "";

    private ListeningPointExt listeningPoint = null;
    private Thread heartbeatThread = null;
    /**
     * Volatile because the heartbeat thread polls it outside any lock; close sets it to false to
     * end that loop.
     */
    private volatile boolean heartbeatRunning = false;
    /**
     * Counts 401 retries for the current registration: handleResponseUnauthorized allows five
     * before giving up, and register, resetCall and the registration failure handlers set it back
     * to zero.
     */
    private int unauthorizedCount = 0;
    /**
     * Tells resetCall whether mediaManager was started and so needs closing.
     */
    private boolean mediaStarted = false;
    private boolean initialised = false;
    /**
     * Claims the single call slot before currentSession exists. makeCall checks it after its
     * unlocked INVITE send to notice a hang-up, and the call-failure response handlers act only
     * while it is set.
     */
    private boolean callActive = false;

    /**
     * Guards the refresh timer fields separately from the object monitor, so the refresh task's
     * own thread can reschedule without taking the manager's lock.
     */
    private final Object timerLock = new Object();
    private java.util.Timer refreshTimer = null;
    private RegistrationRefreshTask refreshTask = null;

    private final Object unregisterLock = new Object();
    private java.util.Timer unregisterTimer = null;
    private UnregisterTimerTask unregisterTask = null;
    private boolean unregisterExpired = false;

    private java.util.Timer inviteRetryTimer = null;
    private TimerTask inviteRetryTask = null;
    /**
     * Counts reschedules of an INVITE whose handling threw NullPointerException, up to 3; it is
     * reset after a dispatched INVITE and by close.
     */
    private AtomicInteger inviteRetryCount = new AtomicInteger(0);

    private CallListener callListener = null;
    private RegistrationListener registrationListener = null;

    /**
     * The component fills transport, mediaManager and context here, so they are already set before
     * the first state is assigned.
     */
    public SipManager() {
        ComponentHolder.INSTANCE.getComponent().inject(this);
        state = CallState.IDLE;
    }

    /**
     * Sends one keepalive through the current TLS listening point to the account's SIP domain on
     * 5061, the standard SIP-over-TLS port; with no listening point, as before register or after
     * close, it throws instead.
     */
    public void sendHeartbeat() throws IOException {
        listeningPoint = (ListeningPointExt) transport.getListeningPoint();

        if (listeningPoint != null)
            listeningPoint.sendHeartbeat(sessionHandler.getAccount().getSipDomain(), 5061);
        else
            throw new IOException("TLS Listening Point was null");
    }

    public void setSessionHandler(SipCallController sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public void setRegistrationListener(RegistrationListener registrationListener) {
        this.registrationListener = registrationListener;
    }

    /**
     * Not synchronized: the handlers can hold the lock for seconds while ICE starts, and callers
     * such as the call screen only need a recent value.
     */
    public CallState getState() {
        return state;
    }

    /**
     * Listens on the given local TLS address and port, the ones STUN discovered, and sends the
     * REGISTER. The 200 for it moves the manager to READY (see handleResponseOk), and only then
     * are INVITEs taken. A registration still open is closed first.
     */
    public synchronized void register(String localAddress, int localPort) throws SipException, ParseException, InvalidArgumentException, TooManyListenersException {
        // close does nothing when already IDLE; otherwise it stops the old listener, timers and
        // heartbeat before a new provider is created.
        close();

        // The manager passes itself as the listener, so every request and response for this
        // provider comes back through processRequest and processResponse.
        SipProvider provider = transport.startListening(localAddress, localPort, this);
        sessionHandler.setSipProvider(provider);
        // Gives the new registration a fresh budget of five authentication retries.
        unauthorizedCount = 0;

        setState(CallState.REGISTERING);
        sessionHandler.sendRegister(RegistrationStep.REGISTER);
    }

    /**
     * Asks the registrar to drop the binding; the 200 for it closes the manager. Without a
     * registration the manager is closed at once.
     */
    public synchronized void unregister() throws SipException, ParseException, InvalidArgumentException {
        // Any state but READY, including one with a call in progress, is closed locally without
        // sending an UNREGISTER.
        if (!state.equals(CallState.READY)) {
            close();
            return;
        }

        // The call is torn down and the refresh cancelled first, so that no refresh REGISTER can
        // follow the UNREGISTER.
        resetCall();
        cancelRefreshTimer();
        setState(CallState.UNREGISTERING);
        sessionHandler.sendRegister(RegistrationStep.UNREGISTER);
    }

    /**
     * Calls number: starts the ICE agent as the controlling side and sends the INVITE with our
     * offer. Building the offer waits for the agent, so this blocks; the lock is not held while
     * it waits. A call hung up meanwhile is cancelled as soon as its INVITE is out.
     */
    public void makeCall(String number) throws Exception {
        // The first locked step checks and claims the call slot. Because callActive and CALLING
        // are set here, an INVITE arriving meanwhile finds the slot taken in checkSession and gets
        // Busy Here.
        synchronized (this) {
            if (!state.equals(CallState.READY) || currentSession != null || callActive)
                throw new SipException("Not ready to place a call (" + state + ")");

            callActive = true;
            setState(CallState.CALLING);
            mediaManager.setCallback(callListener);
            mediaStarted = true;
            mediaManager.startAsync(true, true);
        }

        // Runs without the lock because building the offer blocks; handlers, endCall and getState
        // can run in the meantime.
        try {
            sessionHandler.sendInvite(number);
        } catch (Exception ex) {
            // A failed send frees the slot and closes the media started above before the exception
            // goes on to the caller.
            resetCall();
            throw ex;
        }

        synchronized (this) {
            // callActive is false only if endCall or a failure handler reset the call while the
            // INVITE was being sent. The INVITE is now out, so it is cancelled; a CANCEL that
            // fails is ignored because the call is already over locally.
            if (!callActive) {
                try {
                    sessionHandler.sendCancel();
                } catch (Exception ignored) {
                }
                sessionHandler.resetSession();
            }
        }
    }

    /**
     * Answers the ringing call with 200 and our answer; the caller's ACK then establishes it (see
     * handleRequestAck).
     */
    public synchronized void answerCall() throws SipException, ParseException, InvalidArgumentException, SdpException {
        if (!state.equals(CallState.INCOMING) || pendingRequest == null)
            throw new SipException("No incoming call to answer (" + state + ")");

        // The state stays INCOMING after this; handleRequestAck moves it to ESTABLISHED_AUDIO when
        // the caller acknowledges.
        sessionHandler.sendOk(pendingRequest, null);
    }

    /**
     * Refuses the ringing call with 603 Decline.
     */
    public synchronized void rejectCall() {
        // resetCall runs in the finally block, so the manager returns to READY even when nothing
        // was ringing or the decline could not be sent.
        try {
            if (state.equals(CallState.INCOMING) && pendingRequest != null)
                sessionHandler.sendDecline(pendingRequest);
        } catch (Exception ex) {
            logger.warning(logTag, "Could not decline the call: " + ex.getMessage());
        } finally {
            resetCall();
        }
    }

    /**
     * Ends the current call whatever its stage: CANCEL while our INVITE is unanswered, BYE once
     * established, 603 while an incoming call rings.
     */
    public synchronized void endCall() {
        // The message sent depends only on the current state; in any other state nothing is sent
        // and only resetCall runs.
        try {
            if (state.equals(CallState.CALLING) || state.equals(CallState.RINGING))
                sessionHandler.sendCancel();
            else if (state.equals(CallState.ESTABLISHED_AUDIO) || state.equals(CallState.ESTABLISHED_VIDEO))
                sessionHandler.sendBye();
            else if (state.equals(CallState.INCOMING) && pendingRequest != null)
                sessionHandler.sendDecline(pendingRequest);
        } catch (Exception ex) {
            logger.warning(logTag, "Could not end the call cleanly: " + ex.getMessage());
        } finally {
            resetCall();
        }
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        // nothing to be done here
    }

    @Override
    public void processIOException(IOExceptionEvent ioExceptionEvent) {
        // nothing to be done here
    }

    @Override
    public void processRequest(RequestEvent evt) {
        Request request = evt.getRequest();
        // The method is read from the CSeq header, which carries the same method as the request
        // line for every request but ACK and CANCEL, whose CSeq also names them.
        String reqMethod = ((CSeqHeader) request.getHeader("CSeq")).getMethod();

        String callId = request.getHeader("Call-ID").toString();
        String expectedCallId = (sessionHandler.getDialogCallId() == null) ? "" : sessionHandler.getDialogCallId().toString();

        // INVITE is the only method let through with a Call-ID other than the dialog's, since a
        // new call brings a new Call-ID. While no dialog Call-ID is set, the expected value is
        // empty, so every non-INVITE request is dropped.
        if (!reqMethod.equals("INVITE") && !callId.equals(expectedCallId)) {
            logger.verbose(logTag, "Ignoring request due to unrecognised Call-id");
            return;
        }

        // Dispatch to the handleRequest... method matching the request method
        try {
            // The handlers are private, so getDeclaredMethod is used; invoke may call them without
            // setAccessible because the caller is this same class. Each handler is synchronized,
            // so dispatched work runs under the object monitor.
            Method m = this.getClass().getDeclaredMethod(SipRequestHandlers.getRequestHandler(reqMethod), RequestEvent.class, Request.class);
            m.invoke(this, evt, request);
        } catch (Exception e) {
        }
    }

    private synchronized void handleRequestInvite(RequestEvent event, Request request) {
        // Any INVITE, including a rescheduled one, first cancels a pending retry so that only one
        // retry timer exists at a time.
        cancelInviteRetry();

        // Without a finished registration there is no account to take a call, so the INVITE gets
        // no answer at all.
        if (state.equals(CallState.REGISTERING) || state.equals(CallState.IDLE)) {
            logger.warning(logTag, "Got INVITE while still registering... Ignoring it.");
            return;
        }

        try {
            try {
                // Wakes the screen for the incoming call with a timed acquire of 10,000 ms, which
                // lapses by itself; any failure here is ignored so the INVITE is still handled.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CeerusCallPowerLock");

                if (wl.isHeld())
                    wl.release();
                wl.acquire(10000);
            } catch (Exception providerEx) {
            }

            // An INVITE that already belongs to a dialog, such as a re-INVITE, is refused as not
            // acceptable.
            if (event.getDialog() != null)
                sessionHandler.sendNotAcceptable(request, event.getServerTransaction());
            else {
                // checkSession claims the slot and answers busy or not acceptable by itself, so
                // processInvite runs only when it returned true.
                if (checkSession(request))
                    processInvite(event, request);

                inviteRetryCount.set(0);
            }
        } catch (NullPointerException npEx) {
            resetCall();

            if (inviteRetryCount.get() < 3) {
                inviteRetryCount.incrementAndGet();

                inviteRetryTimer = new java.util.Timer();
                inviteRetryTask = new TimerTask() {
                    @Override
                    public void run() {
                        handleRequestInvite(event, request);
                    }
                };
                inviteRetryTimer.schedule(inviteRetryTask, 5000);
            }
        } catch (Exception ex) {
            // ERROR is left in place because resetCall never moves ERROR back to READY.
            setState(CallState.ERROR);

            if (callListener != null)
                callListener.onCallFailed();
        }
    }

    /**
     * Cancelling the Timer ends its background thread, and cancelling the task stops a run that is
     * still pending.
     */
    private synchronized void cancelInviteRetry() {
        if (inviteRetryTimer != null) {
            inviteRetryTimer.cancel();
            inviteRetryTimer = null;
        }

        if (inviteRetryTask != null) {
            inviteRetryTask.cancel();
            inviteRetryTask = null;
        }
    }

    /**
     * Accepts a call only in READY with no current session. It parses the INVITE body as SDP and
     * builds the session with false, where the 200 to our own INVITE uses true. If the security
     * exchange fails, the caller is refused and the listener gets the From display name.
     */
    private synchronized boolean checkSession(Request request) throws SipException, ParseException, InvalidArgumentException, SdpException {
        if (currentSession == null && state.equals(CallState.READY)) {
            callActive = true;

            setState(CallState.INITIALISING);
            mediaManager.setCallback(callListener);
            mediaStarted = true;

            try {
                SessionDescription sessionDesc = new NistSdpFactory().createSessionDescription(new String(request.getRawContent()));
                currentSession = sessionHandler.createSession(request, sessionDesc, false);
            } catch (MikeySakkeException ex) {
                sessionHandler.sendNotAcceptable(request, null);

                String callerNumber = ((FromHeader) request.getHeader("From")).getAddress().getDisplayName();

                if (callListener != null)
                    callListener.onIncomingCallRejected(callerNumber);

                if (ex != null)
                    Crashlytics.logException(ex);

                resetCall();

                return false;
            }
        } else {
            // When no call holds the slot, resetCall clears leftover call state so that the next
            // INVITE can be accepted; an active call is left as it is. Either way the new INVITE
            // is answered busy.
            if (!callActive)
                resetCall();
            sessionHandler.sendBusyHere(request);
            return false;
        }

        return true;
    }

    private synchronized void processInvite(RequestEvent event, Request request) throws SipException, ParseException, InvalidArgumentException, SdpException {
        // Runs only right after checkSession has moved the state to INITIALISING; in any other
        // case the INVITE is answered busy.
        if (currentSession != null && state.equals(CallState.INITIALISING)) {
            String callee = currentSession.getSecondUri().toString();
            String account = sessionHandler.getAccount().getSipUri().toString();

            // The session's second URI must equal our account's SIP URI as strings; otherwise the
            // caller gets Not Found and the slot is freed.
            if (callee.equals(account)) {
                setState(CallState.INCOMING);
                // Recording the Call-ID lets the later CANCEL, ACK and BYE of this call pass the
                // filter in processRequest.
                sessionHandler.setDialogCallId((CallIdHeader) request.getHeader("Call-ID"));
                pendingRequest = request;

                if (callListener != null)
                    callListener.onIncomingCall(currentSession.getNumber());

                sessionHandler.sendRinging(request, event.getServerTransaction());
            } else {
                sessionHandler.sendNotFound(request);
                resetCall();
            }
        } else
            sessionHandler.sendBusyHere(request);
    }

    private synchronized void handleRequestNotify(RequestEvent event, Request request) {
    }

    private synchronized void handleRequestCancel(RequestEvent event, Request request) {
        Response serverResponse;

        try {
            // The CANCEL gets a 200, and the answer that ends the INVITE is then sent from the
            // response returned. A CANCEL arriving with no call is ignored, as is any failure.
            if (callActive || state.equals(CallState.INCOMING)) {
                serverResponse = sessionHandler.sendOk(request, event.getServerTransaction());
                sessionHandler.sendRequestTerminated(serverResponse);

                resetCall();

                if (callListener != null)
                    callListener.onCallCancelled();
            }
        } catch (Exception ex) {
            // Nothing to be done here
        }
    }

    private synchronized void handleRequestAck(RequestEvent event, Request request) {
        // Completes only an incoming call we answered; an ACK in any other state is ignored.
        if (callActive && currentSession != null && state.equals(CallState.INCOMING)) {
            setState(CallState.ESTABLISHED_AUDIO, currentSession.getNumber());
            sessionHandler.setDialog(event.getDialog());

            if (callListener != null)
                callListener.onCallEstablished();
        }
    }

    /**
     * Every BYE received during a call is answered with 200. The listener hears onCallEnded for an
     * established or ringing call and onCallFailed otherwise, and the last step leaves the manager
     * in READY on every path, even after ERROR was set.
     */
    private synchronized void handleRequestBye(RequestEvent event, Request request) {
        if (callActive) {
            try {
                if (state.equals(CallState.ESTABLISHED_VIDEO) || state.equals(CallState.ESTABLISHED_AUDIO) || state.equals(CallState.INCOMING)) {
                    if (callListener != null)
                        callListener.onCallEnded();

                    sessionHandler.sendOk(request, event.getServerTransaction());
                    resetCall();
                } else {
                    sessionHandler.sendOk(request, event.getServerTransaction());
                    resetCall();
                    setState(CallState.ERROR);

                    if (callListener != null)
                        callListener.onCallFailed();
                }
            } catch (Exception ex) {
                resetCall();
                setState(CallState.ERROR);

                if (callListener != null)
                    callListener.onCallFailed();
            }

            setState(CallState.READY);
        }
    }

    @Override
    public void processResponse(ResponseEvent evt) {
        Response response = evt.getResponse();
        // The Call-ID must match either the call's dialog or the registration; while unset, each
        // expected value is an empty string.
        String callId = response.getHeader("Call-ID").toString();
        String expectedCallId = (sessionHandler.getDialogCallId() == null) ? "" : sessionHandler.getDialogCallId().toString();
        String expectedRegisterCallId = (sessionHandler.getRegistrationCallId() == null) ? "" : sessionHandler.getRegistrationCallId().toString();

        if (!callId.equals(expectedCallId) && !callId.equals(expectedRegisterCallId))
            return;

        // Dispatch to the handleResponse... method matching the status code
        try {
            // The handler is chosen by the numeric status code, in the same way that
            // processRequest chooses by method.
            Method m = this.getClass().getDeclaredMethod(SipResponseHandlers.getResponseHandler(response.getStatusCode()), ResponseEvent.class, Response.class);
            m.invoke(this, evt, response);
        } catch (Exception e) {
        }
    }

    private synchronized void handleResponseRinging(ResponseEvent event, Response response) {
        try {
            if (state.equals(CallState.CALLING) && callActive) {
                setState(CallState.RINGING);

                if (callListener != null)
                    callListener.onRinging();
            }
        } catch (Exception ex) {
            setState(CallState.ERROR);

            if (callListener != null)
                callListener.onCallFailed();
        }
    }

    private synchronized void handleResponseOk(ResponseEvent event, Response response) {
        try {
            CSeqHeader cseq = (CSeqHeader) response.getHeader("CSeq");

            // A 200 to our INVITE needs an SDP body and a dialog. The remote media addresses from
            // the answer go to the ICE session, and the ACK is sent only after the dialog has been
            // stored.
            if ((state.equals(CallState.RINGING) || state.equals(CallState.CALLING)) && callActive && response.getRawContent() != null && event.getDialog() != null) {
                if (cseq.getMethod().equals("INVITE")) {
                    SessionDescription sessionDesc = new NistSdpFactory().createSessionDescription(new String(response.getRawContent()));
                    currentSession = sessionHandler.createSession(response, sessionDesc, true);
                    mediaManager.getMediaAddresses(sessionDesc);

                    setState(CallState.ESTABLISHED_AUDIO, currentSession.getNumber());
                    sessionHandler.setDialog(event.getDialog());
                    sessionHandler.sendAck();

                    if (callListener != null)
                        callListener.onCallEstablished();
                }
            } else if (state.equals(CallState.REGISTERING)) {
                setState(CallState.READY);
                startHeartbeat();
                startRefreshTimer();

                if (registrationListener != null) {
                    // The listener runs on its own thread, so this handler returns without waiting
                    // for it and the callback does not run under this object's lock.
                    new Thread(new Runnable() {
                        public void run() {
                            registrationListener.onRegistered();
                        }
                    }).start();
                }
            } else if (state.equals(CallState.UNREGISTERING)) {
                cancelUnregisterTimer();
                close();
            } else if (state.equals(CallState.READY) && cseq.getMethod().equals("INVITE")) {
                sessionHandler.setDialog(event.getDialog());
                sessionHandler.closeDialog();
            }
        } catch (Exception ex) {
            setState(CallState.ERROR);

            if (callListener != null)
                callListener.onCallFailed();
        }
    }

    /**
     * Five 401s are retried with credentials (count 0 to 4); the sixth closes the manager. The
     * listener is told unless the response carries Expires 0.
     */
    private synchronized void handleResponseUnauthorized(ResponseEvent event, Response response) {
        try {
            if (unauthorizedCount < 5) {
                sessionHandler.retryWithAuthentication(response);
                unauthorizedCount++;
            } else {
                unauthorizedCount = 0;
                close();

                if ((response.getExpires() == null || response.getExpires().getExpires() != 0) && registrationListener != null) {
                    new Thread(new Runnable() {
                        public void run() {
                            registrationListener.onAuthenticationFailed();
                        }
                    }).start();
                }
            }
        } catch (Exception ex) {
            setState(CallState.ERROR);
            close();

            if ((response.getExpires() == null || response.getExpires().getExpires() != 0) && registrationListener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        registrationListener.onAuthenticationFailed();
                    }
                }).start();
            }
        }
    }

    /**
     * During registration a 403 closes everything and reports onRegistrationForbidden; at any
     * other time it only ends the call and keeps the registration.
     */
    private synchronized void handleResponseForbidden(ResponseEvent event, Response response) {
        if (state.equals(CallState.REGISTERING)) {
            close();

            if (registrationListener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        registrationListener.onRegistrationForbidden();
                    }
                }).start();
            }

            unauthorizedCount = 0;
        } else {
            resetCall();
            setState(CallState.READY);

            if (callListener != null)
                callListener.onCallForbidden();
        }
    }

    /**
     * During registration a 404 closes the manager without notifying any listener; for our own
     * outgoing call it ends the call and reports the callee as unavailable.
     */
    private synchronized void handleResponseNotFound(ResponseEvent event, Response response) {
        if (state.equals((CallState.REGISTERING)))
            close();
        else if (state.equals(CallState.CALLING) && callActive) {
            resetCall();

            if (callListener != null)
                callListener.onCalleeUnavailable();
        }
    }

    /**
     * A 407 is retried only for an outgoing call still in CALLING, and it has no retry limit here.
     */
    private synchronized void handleResponseProxyAuthenticationRequired(ResponseEvent event, Response response) {
        try {
            if (state.equals(CallState.CALLING))
                sessionHandler.retryWithAuthentication(response);
        } catch (Exception ex) {
            setState(CallState.ERROR);

            if (callListener != null)
                callListener.onCallFailed();
        }
    }

    private synchronized void handleResponseRequestTimeout(ResponseEvent event, Response response) {
        // The CANCEL needs the RINGING state and the INVITE transaction, both of which resetCall
        // clears, so it goes first.
        if (state.equals(CallState.RINGING)) {
            try {
                sessionHandler.sendCancel();
            } catch (Exception ex) {
                resetCall();
                setState(CallState.ERROR);

                if (callListener != null)
                    callListener.onCallFailed();

                return;
            }
        }

        // Unless the CANCEL failed, every path resets the call and reports onCallTimeout.
        resetCall();

        if (callListener != null)
            callListener.onCallTimeout();
    }

    /**
     * This and the following call-failure handlers act only while a call holds the slot, so a late
     * final response after a reset is ignored.
     */
    private synchronized void handleResponseBadExtension(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onBadExtension();
        }
    }

    private synchronized void handleResponseSendFailed(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onSendFailed();
        }
    }

    private synchronized void handleResponseTemporarilyUnavailable(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onCalleeUnavailable();
        }
    }

    private synchronized void handleResponseBusyHere(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onBusy();
        }
    }

    private synchronized void handleResponseRequestTerminated(ResponseEvent event, Response response) {
    }

    private synchronized void handleResponseNotAcceptableHere(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onNotAcceptableHere();
        }
    }

    private synchronized void handleResponseDecline(ResponseEvent event, Response response) {
        if (callActive) {
            resetCall();

            if (callListener != null)
                callListener.onCallDeclined();
        }
    }

    /**
     * Ends the whole registration rather than just the call, and informs the registration listener
     * on its own thread.
     */
    private synchronized void handleResponseSessionNotAcceptable(ResponseEvent event, Response response) {
        close();

        if (registrationListener != null) {
            new Thread(new Runnable() {
                public void run() {
                    registrationListener.onSessionNotAcceptable();
                }
            }).start();
        }

        unauthorizedCount = 0;
    }

    /**
     * Unlike the handlers above, this one resets and reports onCallFailed whether or not a call is
     * active.
     */
    private synchronized void handleResponseServerInternalError(ResponseEvent event, Response response) {
        resetCall();

        if (callListener != null)
            callListener.onCallFailed();
    }

    @Override
    public void processTimeout(TimeoutEvent evt) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {

    }

    /**
     * Sends a keepalive every 30 s. After an IOException it retries every 5 s up to five times,
     * then pauses 2 minutes and starts counting again. close interrupts the sleep, and the loop
     * then sees heartbeatRunning false and stops. With no listening point it just sleeps 30 s.
     */
    private void startHeartbeat() {
        heartbeatRunning = true;

        heartbeatThread = new Thread(new Runnable() {
            public void run() {
                int attempts = 0;

                while (heartbeatRunning) {
                    listeningPoint = (ListeningPointExt) transport.getListeningPoint();

                    try {
                        if (listeningPoint != null) {
                            listeningPoint.sendHeartbeat(sessionHandler.getAccount().getSipDomain(), 5061);
                            logger.verbose(logTag, "Sending heartbeat");
                        }

                        Thread.sleep(30000);
                    } catch (IOException ex) {
                        if (attempts < 5) {
                            attempts++;
                            try {
                                Thread.sleep(5000); // Sleep for 5 seconds
                            } catch (InterruptedException exb) {
                            }
                        } else {
                            attempts = 0;

                            try {
                                Thread.sleep(120000); // Sleep for 2 minutes
                            } catch (InterruptedException exb) {
                            }
                        }

                    } catch (InterruptedException ex) {
                    }
                }
            }
        });

        heartbeatThread.start();
    }

    /**
     * Ends the call but keeps the registration, moving the state back to READY from any state but
     * IDLE and ERROR; calling it with no call in progress is harmless.
     */
    private synchronized void resetCall() {
        if (mediaStarted)
            mediaManager.close();

        mediaStarted = false;
        callActive = false;
        pendingSession = null;
        pendingRequest = null;
        currentSession = null;
        unauthorizedCount = 0;

        if (sessionHandler != null)
            sessionHandler.resetSession();

        if (!state.equals(CallState.IDLE) && !state.equals(CallState.ERROR))
            setState(CallState.READY);
    }

    /**
     * IDLE is set first so that the resetCall below keeps IDLE instead of moving to READY; that
     * same check makes a repeated close do nothing.
     */
    public void close() {
        if (!state.equals(CallState.IDLE)) {
            setState(CallState.IDLE);
            resetCall();
            cancelRefreshTimer();
            cancelInviteRetry();
            inviteRetryCount.set(0);

            if (sessionHandler != null)
                sessionHandler.resetRegistration();

            if (transport != null)
                transport.stopListening();

            heartbeatRunning = false;

            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                heartbeatThread = null;
            }

            logger.info(logTag, "SipManager closed");
        }
    }

    private void setState(CallState newState, String text) {
        if (!state.equals(newState)) {
            state = newState;
        }
    }

    /**
     * True only for the states listed. IDLE (never registered, or closed), REGISTERING,
     * UNREGISTERING and ERROR are not among them.
     */
    public boolean isActive() {
        return (state != null && (state.equals(CallState.READY) || state.equals(CallState.RINGING) || state
                .equals(CallState.CALLING)
                || state.equals(CallState.ESTABLISHED_AUDIO) || state.equals(CallState.ESTABLISHED_VIDEO)
                || state.equals(CallState.INITIALISING)
                || state.equals(CallState.INCOMING) || state.equals(CallState.BUSY) || state.equals(CallState.DECLINED) || state.equals(CallState.INVALID)));
    }

    private void setState(CallState state) {
        setState(state, "");
    }

    /**
     * Taking the expiry in seconds, multiplying by 900 gives 90% of it in milliseconds; an expiry
     * of 3600 is scheduled for 3,240,000 ms, that is 54 minutes.
     */
    private void startRefreshTimer() {
        synchronized (timerLock) {
            refreshTimer = new java.util.Timer();
            refreshTask = new RegistrationRefreshTask();

            // refresh at 90% of the registration expiry
            refreshTimer.schedule(refreshTask, sessionHandler.getRegistrationExpiry() * 900);
        }
    }

    private void cancelRefreshTimer() {
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        }
    }

    /**
     * Called when the 200 to our UNREGISTER arrives, just before close.
     */
    private void cancelUnregisterTimer() {
        logger.verbose(logTag, "Stopping Unregister timer");

        synchronized (unregisterLock) {
            if (unregisterTimer != null) {
                unregisterTimer.cancel();
                unregisterTimer = null;
            }

            if (unregisterTask != null) {
                unregisterTask.cancel();
                unregisterTask = null;
            }
        }
    }

    /**
     * Re-registers and then schedules the next refresh, even when the send failed, unless the
     * refresh was cancelled meanwhile.
     */
    private class RegistrationRefreshTask extends TimerTask {
        @Override
        public void run() {
            try {
                sessionHandler.sendRegister(RegistrationStep.REGISTER);
                logger.verbose(logTag, "Registration refreshed");
            } catch (Exception e) {
                logger.warning(logTag, "Registration refresh failed: " + e.getMessage());
            }

            synchronized (timerLock) {
                // cancelRefreshTimer sets refreshTask to null, so a refresh that was cancelled
                // while it ran does not schedule another.
                if (refreshTask == this)
                    startRefreshTimer();
            }
        }
    }

    private class UnregisterTimerTask extends TimerTask {
        SipManager outer;

        @Override
        public void run() {
            outer.logger.verbose(outer.logTag, "Unregister timer has expired");

            synchronized (outer.unregisterLock) {
                outer.unregisterExpired = true;
                outer.unregisterTask = null;
                outer.unregisterTimer = null;
            }
        }
    }
}
