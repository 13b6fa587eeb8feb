package com.mivetor.anchor.sip;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Surface;

import com.mivetor.anchor.network.StunTests;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.sip.exception.SipWrapperException;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sip.PeerUnavailableException;

import unnamed.AndroidLogger;
import unnamed.CallListener;
import unnamed.CallState;
import unnamed.ComponentHolder;
import unnamed.Logger;
import unnamed.MediaControls;
import unnamed.RegistrationListener;
import unnamed.SettingsStore;
import unnamed.SipAccount;
import unnamed.StoredAccountManager;

/**
 * The app's one telephone line. It keeps the SIP account registered (SipManager and
 * SipCallController over the TLS listening point of SipStackManager, on the address and port
 * StunTests discovered) and carries out what unnamed.CallController asks for: dial, answer,
 * decline and hang up. SIP work runs on one background thread, in the order asked. Call events
 * go from SipManager and IceSession straight to the listener set with setSipSessionEventListener;
 * the remote camera and connection events come from here.
 * <p/>
 * It is also the receiver of StunTests' outcome: a finished port discovery (startAudio) triggers
 * the registration, and a lost network (pauseVideo) ends the call and the registration.
 */
public class CallManager implements MediaControls, RegistrationListener {

    /**
     * Remote video counts as on while a frame arrived within this many milliseconds.
     */
    private static final long VIDEO_FRAME_TIMEOUT_MS = 3000;

    private final String logTag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Injected with the others; the MIKEY work itself is done by SipCallController's own
     * KeyManager (the same singleton).
     */
    KeyManager keyManager;
    StunTests stunTests;
    SettingsStore settingsStore;

    private final Context context;
    private final SipManager sipManager;
    private final SipCallController sipCallController;
    private final ExecutorService sipExecutor;

    private volatile CallListener callListener = null;
    private volatile RegistrationListener registrationListener = null;

    private volatile String username = null;
    private volatile char[] password = null;
    private volatile boolean registered = false;
    private volatile int registeredPort = -1;

    private volatile boolean callActivityStarted = false;
    private volatile boolean cameraEnabled = false;
    private volatile Surface videoSurface = null;
    private volatile long lastRemoteVideoFrame = 0;
    private volatile boolean remoteVideoOn = false;

    public CallManager(Context context) {
        this.context = context;

        // Injection fills keyManager, stunTests and settingsStore; SipManager and
        // SipCallController inject themselves.
        ComponentHolder.INSTANCE.getComponent().inject(this);

        sipManager = new SipManager();
        sipCallController = createCallController();
        sipManager.setSessionHandler(sipCallController);
        sipManager.setRegistrationListener(this);

        sipExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CallManager-SIP");
                thread.setDaemon(true);
                return thread;
            }
        });

        // The discovered ports are needed for the listening point, the Via and the Contact.
        stunTests.setListener(this);
    }

    private static SipCallController createCallController() {
        try {
            return new SipCallController();
        } catch (PeerUnavailableException e) {
            throw new IllegalStateException("The SIP factories are not available", e);
        }
    }

    /**
     * The listener for call events; unnamed.CallController sets itself here.
     */
    public void setSipSessionEventListener(CallListener listener) {
        this.callListener = listener;
        sipManager.setCallListener(listener);
    }

    /**
     * Also told the outcome of every registration.
     */
    public void setRegistrationListener(RegistrationListener listener) {
        this.registrationListener = listener;
    }

    /**
     * The call screen tells when it opens and when it closes. A call still going on when the
     * screen closes is ended, since nothing could then control it.
     */
    public void setCallActivityStarted(boolean started) {
        this.callActivityStarted = started;

        if (!started && isInCall())
            endCall();
    }

    public boolean isCallActivityStarted() {
        return callActivityStarted;
    }

    // <editor-fold defaultstate="collapsed" desc="Registration">

    /**
     * Registers username (the account's number) with password at the SIP domain of the settings.
     * Without discovered ports the STUN discovery is started first, and startAudio registers once
     * it is done.
     */
    public void start(String username, String password) {
        this.username = username;
        this.password = (password == null) ? null : password.toCharArray();

        if (!portsDiscovered())
            stunTests.start();
        else
            registerAsync();
    }

    /**
     * Ends any call and unregisters. The manager is closed once the registrar answers, or after
     * two seconds without an answer.
     */
    public void stop() {
        registered = false;
        registeredPort = -1;

        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sipManager.endCall();
                try {
                    sipManager.unregister();
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logger.warning(logTag, "Unregistering failed: " + e.getMessage());
                }
                sipManager.close();
            }
        });
    }

    public boolean isRegistered() {
        return registered;
    }

    private boolean portsDiscovered() {
        try {
            stunTests.getSipPort();
            stunTests.getAudioRtpPort();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void registerAsync() {
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
    }

    /**
     * Runs on the SIP thread.
     */
    private void register() {
        if (username == null || password == null) {
            logger.debug(logTag, "No account to register yet");
            return;
        }

        String domain = settingsStore.getSipUrl();
        if (domain == null || domain.isEmpty()) {
            logger.warning(logTag, "No SIP domain known, not registering");
            return;
        }

        try {
            String localAddress = stunTests.getSipAddress();
            int localPort = stunTests.getSipPort();

            SipAccount account = new SipAccount(username, username, domain, password, userAgent(),
                    Long.toHexString(Double.doubleToLongBits(Math.random())));
            sipCallController.setAccount(account, new StoredAccountManager(account));
            sipCallController.setInstanceId(instanceId(username));

            registered = false;
            sipManager.register(localAddress, localPort);
            registeredPort = localPort;
        } catch (Exception e) {
            logger.warning(logTag, "Registration could not be sent: " + e);
            onRegistrationFailure();
        }
    }

    private void onRegistrationFailure() {
        registered = false;
        registeredPort = -1;
    }

    /**
     * The same device and account always give the same +sip.instance.
     */
    private String instanceId(String user) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((deviceId + ":" + user).getBytes(Charset.forName("UTF-8"))).toString();
    }

    private String userAgent() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null)
                version = "/" + info.versionName;
        } catch (Exception ignored) {
        }
        return "Anchor-Android" + version;
    }

    @Override
    public void onRegistered() {
        registered = true;
        logger.info(logTag, "SIP registration succeeded");

        RegistrationListener listener = registrationListener;
        if (listener != null)
            listener.onRegistered();
    }

    @Override
    public void onAuthenticationFailed() {
        onRegistrationFailure();
        logger.warning(logTag, "SIP registration: authentication failed");

        RegistrationListener listener = registrationListener;
        if (listener != null)
            listener.onAuthenticationFailed();
    }

    @Override
    public void onRegistrationForbidden() {
        onRegistrationFailure();
        logger.warning(logTag, "SIP registration forbidden");

        RegistrationListener listener = registrationListener;
        if (listener != null)
            listener.onRegistrationForbidden();
    }

    @Override
    public void onSessionNotAcceptable() {
        onRegistrationFailure();
        logger.warning(logTag, "SIP registration not acceptable");

        RegistrationListener listener = registrationListener;
        if (listener != null)
            listener.onSessionNotAcceptable();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Calls">

    /**
     * Places a call to number. Fails at once when not registered; later failures reach the
     * listener as onCallFailed.
     */
    public void makeCall(final String number) throws SipWrapperException {
        if (!registered)
            throw new SipWrapperException("not registered");
        if (number == null || number.isEmpty())
            throw new SipWrapperException("no number to call");

        lastRemoteVideoFrame = 0;
        remoteVideoOn = false;

        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sipManager.makeCall(number);
                } catch (Exception e) {
                    logger.warning(logTag, "Call could not be placed: " + e);
                    CallListener listener = callListener;
                    if (listener != null)
                        listener.onCallFailed();
                }
            }
        });
    }

    public void acceptCall() {
        lastRemoteVideoFrame = 0;
        remoteVideoOn = false;

        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sipManager.answerCall();
                } catch (Exception e) {
                    logger.warning(logTag, "Call could not be answered: " + e);
                    sipManager.endCall();
                    CallListener listener = callListener;
                    if (listener != null)
                        listener.onCallFailed();
                }
            }
        });
    }

    public void rejectCall() {
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sipManager.rejectCall();
                callWoundUp();
            }
        });
    }

    public void endCall() {
        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sipManager.endCall();
                callWoundUp();
            }
        });
    }

    private void callWoundUp() {
        cameraEnabled = false;
        remoteVideoOn = false;
        lastRemoteVideoFrame = 0;

        CallListener listener = callListener;
        if (listener != null)
            listener.onCallIdle();
    }

    public boolean isInCall() {
        CallState state = sipManager.getState();
        return state == CallState.CALLING || state == CallState.RINGING || state == CallState.INITIALISING
                || state == CallState.INCOMING || state == CallState.ESTABLISHED_AUDIO || state == CallState.ESTABLISHED_VIDEO;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Video">

    /**
     * Where the remote video is to be drawn.
     */
    public void setVideoSurface(Surface surface) {
        this.videoSurface = surface;
    }

    public Surface getVideoSurface() {
        return videoSurface;
    }

    /**
     * Whether our camera is to be sent.
     */
    public void setCameraEnabled(boolean enabled) {
        this.cameraEnabled = enabled;
        logger.debug(logTag, "Camera " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * For the media layer: when the last video frame from the other side arrived (0: none yet).
     */
    public void onRemoteVideoFrame(long frameMillis) {
        lastRemoteVideoFrame = frameMillis;
    }

    /**
     * Checks, during an established call, whether the other side's video is coming in and tells
     * the listener when that changes: onRemoteCameraOn once frames arrive, onRemoteCameraOff when
     * none came for VIDEO_FRAME_TIMEOUT_MS. The call screen asks every two seconds.
     */
    public void checkVideoReception() {
        CallState state = sipManager.getState();
        if (state != CallState.ESTABLISHED_AUDIO && state != CallState.ESTABLISHED_VIDEO)
            return;

        boolean receiving = lastRemoteVideoFrame != 0 && System.currentTimeMillis() - lastRemoteVideoFrame < VIDEO_FRAME_TIMEOUT_MS;
        if (receiving == remoteVideoOn)
            return;

        remoteVideoOn = receiving;
        CallListener listener = callListener;
        if (listener == null)
            return;

        if (receiving)
            listener.onRemoteCameraOn();
        else
            listener.onRemoteCameraOff();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="STUN and connectivity (MediaControls)">

    /**
     * The ports are known: register on them, unless already registered on the same SIP port or
     * a call is going on.
     */
    @Override
    public void startAudio() {
        if (isInCall())
            return;

        try {
            if (registered && registeredPort == stunTests.getSipPort())
                return;
        } catch (RuntimeException e) {
            return;
        }

        registerAsync();
    }

    /**
     * The SIP port could not be discovered, so there is nothing to register on.
     */
    @Override
    public void startVideo() {
        logger.warning(logTag, "STUN discovery of the SIP port failed; SIP stays unregistered");
    }

    /**
     * The media ports could not be discovered; calls would have no media.
     */
    @Override
    public void stopAudio() {
        logger.warning(logTag, "STUN discovery of the media ports failed");
    }

    /**
     * The network is back: discover the (possibly new) address and ports again; startAudio then
     * registers.
     */
    @Override
    public void resumeVideo() {
        if (username != null)
            stunTests.start();
    }

    /**
     * The network is gone: a call cannot go on, and the registration's connection is dead.
     */
    @Override
    public void pauseVideo() {
        final boolean inCall = isInCall();

        registered = false;
        registeredPort = -1;

        sipExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (inCall) {
                    sipManager.endCall();
                    CallListener listener = callListener;
                    if (listener != null)
                        listener.onConnectionLost();
                }
                sipManager.close();
            }
        });
    }

    // </editor-fold>
}
