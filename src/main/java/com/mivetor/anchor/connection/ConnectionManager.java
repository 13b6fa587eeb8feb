package com.mivetor.anchor.connection;

import android.content.Context;

import com.mivetor.anchor.connection.APIs.exceptions.UnsupportedAppVersionException;
import com.mivetor.anchor.messagingPresence.MessagingFacade;
import com.mivetor.anchor.network.NetworkManager;
import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.exception.MikeySakkeException;
import com.mivetor.anchor.sip.CallManager;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AndroidLogger;
import unnamed.BackupManager;
import unnamed.CallControls;
import unnamed.CallController;
import unnamed.ComponentHolder;
import unnamed.ConnectionStatusListener;
import unnamed.LifecycleCallbacks;
import unnamed.Logger;
import unnamed.MessageDatabaseHelper;
import unnamed.RegistrationListener;
import unnamed.SecurityUtils;
import unnamed.SettingsStore;

/**
 * Runs the account's session with the back end:
 * <ol>
 * <li>startSession: a token and the service addresses from the REST back end (Plankton), then the
 * XMPP log-in through MessagingFacade. The result goes to the status listener (the screen in
 * front) and to the login listener (LoginActivity while it logs in).</li>
 * <li>register: the key material with the key server (KeyManager), the push token with the back
 * end when one is stored, and the SIP registration through CallManager. A log-in a screen started
 * registers when that screen calls register; any other session registers by itself once
 * connected.</li>
 * </ol>
 * A connection that is lost, or that cannot be made for a session nobody is watching, is retried
 * a few times before the state falls back to DISCONNECTED, from where ConnectionService or
 * AppLifecycleMonitor start it again.
 */
public class ConnectionManager implements RegistrationListener {

    /**
     * The session's state. DISCONNECTED: no session and none pending. CONNECTION_TIMEOUT: an
     * attempt failed and another one follows. CONNECTION_FAILED: the last attempt failed and no
     * retry follows.
     */
    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        UNSUPPORTED_VERSION,
        CONNECTION_FAILED,
        DISCONNECTED,
        CONNECTION_LOST,
        CONNECTION_TIMEOUT
    }

    /** Shown as slow after this long without a registration result. */
    private static final long SLOW_REGISTRATION_MS = 10000L;
    /** Given up after this long without a registration result. */
    private static final long REGISTRATION_TIMEOUT_MS = 30000L;
    /** Attempts after a lost or failed connection, and the pause before each. */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 5000L;

    private static volatile ConnectionState state = ConnectionState.DISCONNECTED;

    // Injected by ConnectionStateMembersInjector
    CallManager callManager;
    SettingsStore accountStore;
    NetworkManager networkClient;
    MessagingFacade presenceProvider;
    KeyManager keyManager;
    /** Not called here; built with the session so that it receives the call events. */
    CallController pushHandler;
    BackupManager appSettings;

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();
    private final Context context;

    private volatile ConnectionStatusListener statusListener = null;
    private volatile LoginListener callbacks = null;
    private volatile LifecycleCallbacks service = null;

    /** The credentials of the current session, kept for registration and retries. */
    private volatile String username = null;
    private volatile String password = null;

    private final Object timerLock = new Object();
    private Timer registrationTimer = null;
    private Timer retryTimer = null;
    private int retries = 0;

    public ConnectionManager(Context context) {
        this.context = context;
        ComponentHolder.INSTANCE.getComponent().inject(this);
    }

    public static ConnectionState getState() {
        return state;
    }

    /**
     * Returns only the pieces of the client key this class holds, which are none. See
     * ClientKeyProvider.
     */
    public static char[] assembleKeyChars() {
        return new char[0];
    }

    // region Listeners

    /**
     * The screen that shows the connection state; null to stop the reports.
     */
    public void setStatusListener(ConnectionStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * The screen that waits for the outcome of its log-in; null once it no longer waits.
     */
    public void setCallbacks(LoginListener callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The service that restores the stored account's session; retries go through it.
     */
    public void attachService(ConnectionService service) {
        this.service = service;
    }

    // endregion

    // region Session

    /**
     * Connects the account's session. Blocks on the network, so it runs on a background thread.
     * A session with the same credentials that is connected or connecting is kept as it is; any
     * other one is closed first.
     */
    public void startSession(String username, String password) {
        synchronized (this) {
            boolean sameSession = username.equals(this.username) && password.equals(this.password);
            if (sameSession && (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED)) {
                LoginListener login = callbacks;
                if (state == ConnectionState.CONNECTED && login != null) {
                    login.onConnected();
                }
                return;
            }
            if (this.username != null && !sameSession) {
                disconnect();
            }
            cancelRetry();

            this.username = username;
            this.password = password;
            setState(ConnectionState.CONNECTING);
        }

        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            listener.onConnecting();
        }

        if (!networkClient.isNetworkAvailable()) {
            onConnectFailed();
            return;
        }

        // The service addresses come with the account; the token is cached on the way.
        appSettings.fetchEndpoints(username, password);

        if (accountStore.getXmppUrl().equals("") || accountStore.getXmppDomain().equals("")) {
            logger.info(tag, "No messaging server known");
            // Without the addresses a refused password would otherwise look like a lost network.
            if (appSettings.credentialsRefused()) {
                onLoginRefused();
            } else {
                onConnectFailed();
            }
            return;
        }

        // What the server hands over at log-in (offline messages, room history) is decrypted with
        // the key material, so it is set up before; register() sets it up again and reports. The
        // account's database is opened first (as ConnectionService.initSession opens it), so the
        // incident log records a key made here.
        MessageDatabaseHelper.getInstance(context, password, username);
        try {
            keyManager.initialize(username, password);
        } catch (MikeySakkeException e) {
            logger.info(tag, "Key material setup failed: " + e.getMessage());
        }

        presenceProvider.setSessionListener(sessionEvents);
        presenceProvider.connect(username, password, SecurityUtils.deviceUuid(context));
    }

    /**
     * Registers the connected account for calls and keys. Blocks on the network; the outcome
     * reaches the login listener.
     */
    public void register(String username, String password) {
        this.username = username;
        this.password = password;

        startRegistrationTimer();

        try {
            keyManager.initialize(username, password);
        } catch (MikeySakkeException e) {
            logger.info(tag, "Key material setup failed: " + e.getMessage());
            cancelRegistrationTimer();
            LoginListener listener = callbacks;
            if (listener != null) {
                listener.onRegistrationFailed();
            }
            return;
        }

        // A push token from an earlier log-in is registered again; a new one is registered by
        // GcmRegisterIntentService after the log-in.
        if (accountStore.hasPushRegToken() && !accountStore.getPushRegToken().equals("")) {
            try {
                appSettings.registerToken(accountStore.getPushRegToken(), username);
            } catch (UnsupportedAppVersionException e) {
                cancelRegistrationTimer();
                onVersionUnsupported();
                return;
            }
        }

        try {
            callManager.setRegistrationListener(this);
            callManager.start(username, password);
        } catch (Exception e) {
            logger.info(tag, "SIP registration not sent: " + e.getMessage());
            cancelRegistrationTimer();
            LoginListener listener = callbacks;
            if (listener != null) {
                listener.onUnableToRegister();
            }
        }
    }

    /**
     * Ends the session: the SIP registration, the messaging connection and any pending retry.
     */
    public void disconnect() {
        // The state changes first, so the close events the teardown causes are not taken for a
        // lost connection and retried.
        boolean wasDisconnected = state == ConnectionState.DISCONNECTED;
        setState(ConnectionState.DISCONNECTED);
        username = null;
        password = null;

        cancelRegistrationTimer();
        cancelRetry();

        callManager.stop();
        presenceProvider.disconnect();
        presenceProvider.release();

        ConnectionStatusListener listener = statusListener;
        if (!wasDisconnected && listener != null) {
            listener.onConnectionLost();
        }
    }

    private static void setState(ConnectionState newState) {
        state = newState;
    }

    // endregion

    // region Messaging connection events

    /**
     * XmppManager's events for the log-in started in startSession.
     */
    private final CallControls sessionEvents = new CallControls() {
        @Override
        public void startCall() {
            onConnected();
        }

        @Override
        public void endCall() {
            onConnectFailed();
        }

        @Override
        public void transferCall() {
            onConnectionLost();
        }

        @Override
        public void resumeCall() {
            onLoginRefused();
        }

        @Override
        public void holdCall() {
            onConnected();
        }
    };

    private void onConnected() {
        synchronized (this) {
            // XmppManager reports one log-in twice; only the change to CONNECTED counts.
            if (state == ConnectionState.CONNECTED) {
                return;
            }
            setState(ConnectionState.CONNECTED);
            retries = 0;
        }

        LoginListener login = callbacks;
        ConnectionStatusListener listener = statusListener;
        // LoginActivity is both listeners at once; it hears of the connection only once.
        if (listener != null && listener != login) {
            listener.onConnected();
        }

        if (login != null) {
            login.onConnected();
        } else if (username != null && password != null) {
            register(username, password);
        }
    }

    private void onConnectFailed() {
        presenceProvider.disconnect();

        LoginListener login = callbacks;
        if (login != null) {
            // The user is waiting on this attempt, so it is not retried behind their back.
            setState(ConnectionState.CONNECTION_FAILED);
            ConnectionStatusListener listener = statusListener;
            if (listener != null && listener != login) {
                listener.onConnectionFailed();
            }
            login.onServerUnreachable();
        } else {
            scheduleRetry();
        }
    }

    private void onConnectionLost() {
        if (state != ConnectionState.CONNECTED) {
            // The close that follows a failed attempt or a disconnect is no loss.
            return;
        }
        setState(ConnectionState.CONNECTION_LOST);

        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            listener.onConnectionLost();
        }
        scheduleRetry();
    }

    private void onLoginRefused() {
        presenceProvider.disconnect();
        setState(ConnectionState.CONNECTION_FAILED);

        LoginListener login = callbacks;
        ConnectionStatusListener listener = statusListener;
        if (listener != null && listener != login) {
            listener.onConnectionFailed();
        }

        if (login != null) {
            login.onAuthenticationFailed();
        } else if (username != null) {
            // The stored password no longer works: the user has to type it again.
            accountStore.setPasswordRequired(username, true);
        }
    }

    private void onVersionUnsupported() {
        setState(ConnectionState.UNSUPPORTED_VERSION);

        LoginListener login = callbacks;
        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            listener.onVersionUnsupported();
        }
        if (login != null) {
            login.onUpdateRequired();
        }
    }

    // endregion

    // region Retries

    /**
     * Tries again after a pause, up to MAX_RETRIES times in a row; after that the state is
     * DISCONNECTED and the attempt counts as failed.
     */
    private void scheduleRetry() {
        ConnectionStatusListener listener = statusListener;

        synchronized (timerLock) {
            if (retries >= MAX_RETRIES || username == null) {
                retries = 0;
                setState(ConnectionState.DISCONNECTED);
                if (listener != null) {
                    listener.onConnectionFailed();
                }
                return;
            }
            retries++;
            setState(ConnectionState.CONNECTION_TIMEOUT);

            cancelRetry();
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retry();
                }
            }, RETRY_DELAY_MS);
        }

        if (listener != null) {
            listener.onConnectionRetry();
        }
    }

    private void retry() {
        String user = username;
        String pass = password;
        LifecycleCallbacks restorer = service;

        // startSession only runs from DISCONNECTED for the same account.
        presenceProvider.release();
        setState(ConnectionState.DISCONNECTED);

        if (restorer != null) {
            // The service opens the account's stores again, then calls startSession.
            restorer.onStart2();
        } else if (user != null && pass != null) {
            startSession(user, pass);
        }
    }

    private void cancelRetry() {
        synchronized (timerLock) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }
    }

    // endregion

    // region Registration

    private void startRegistrationTimer() {
        synchronized (timerLock) {
            cancelRegistrationTimer();
            registrationTimer = new Timer();
            registrationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LoginListener listener = callbacks;
                    if (listener != null) {
                        listener.onSlowRegistration();
                    }
                }
            }, SLOW_REGISTRATION_MS);
            registrationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelRegistrationTimer();
                    LoginListener listener = callbacks;
                    if (listener != null) {
                        listener.onRegistrationTimeout();
                    }
                }
            }, REGISTRATION_TIMEOUT_MS);
        }
    }

    private void cancelRegistrationTimer() {
        synchronized (timerLock) {
            if (registrationTimer != null) {
                registrationTimer.cancel();
                registrationTimer = null;
            }
        }
    }

    @Override
    public void onRegistered() {
        cancelRegistrationTimer();

        LoginListener listener = callbacks;
        if (listener != null) {
            listener.onRegistered();
            listener.onLoginSucceeded();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        cancelRegistrationTimer();

        LoginListener listener = callbacks;
        if (listener != null) {
            listener.onAuthenticationFailed();
        } else if (username != null) {
            accountStore.setPasswordRequired(username, true);
        }
    }

    @Override
    public void onRegistrationForbidden() {
        cancelRegistrationTimer();

        LoginListener listener = callbacks;
        if (listener != null) {
            listener.onRegistrationFailed();
        }
    }

    @Override
    public void onSessionNotAcceptable() {
        cancelRegistrationTimer();

        LoginListener listener = callbacks;
        if (listener != null) {
            listener.onUnableToRegister();
        }
    }

    // endregion
}
