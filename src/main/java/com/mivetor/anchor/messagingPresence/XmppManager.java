/*
 * Owns one Smack TCP connection to the configured XMPP server and turns its lifecycle into calls
 * on two listeners. The constructor builds the configuration from the injected serverConfig,
 * creates the connection with automatic reconnection off and auto-accepted subscriptions, and
 * registers a ConnectionListener. login then connects and authenticates. Events go to the
 * ConnectionCallback given at construction and, when one is set, to CallControls on a new thread.
 * close unregisters both listeners and disconnects in the background.
 */
package com.mivetor.anchor.messagingPresence;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;


import unnamed.AndroidLogger;
import unnamed.BackgroundTask;
import unnamed.CallControls;
import unnamed.ComponentHolder;
import unnamed.ConnectionCallback;
import unnamed.Logger;
import unnamed.SettingsStore;
import unnamed.TaskCallback;
import unnamed.TaskRunner;
import unnamed.TrustManagerProvider;

public class XmppManager {

    private final String tag = getClass().getSimpleName();
    private final Logger logger = new AndroidLogger();

    /**
     * Volatile because setCallback and the event threads run apart. Each task copies it once, so a
     * null set in between is never called.
     */
    private volatile CallControls callback = null;
    private XMPPTCPConnectionConfiguration connectionConfig = null;
    private XMPPTCPConnection connection = null;
    private ConnectionListener connectionListener = null;
    private RosterListener rosterListener = null;
    /**
     * Filled by injection; serverConfig is read in the constructor right after the inject call, so
     * it must already be available there.
     */
    Context context;
    SettingsStore serverConfig;

    public XmppManager(ConnectionCallback listener) {
        ComponentHolder.INSTANCE.getComponent().inject(this);

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();

        builder.setCompressionEnabled(true);
        builder.setDebuggerEnabled(false);
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setCustomSSLContext(createSslContext());
        // Example: a domain of Example.COM becomes the service name example.com. A fixed locale
        // avoids effects of the device language, such as the Turkish dotless i.
        builder.setServiceName(serverConfig.getXmppDomain().toLowerCase(Locale.UK));
        builder.setHost(serverConfig.getXmppUrl());
        // 5222 is the standard XMPP client port.
        builder.setPort(5222);
        connectionConfig = builder.build();

        // Process-wide for Smack: every connection waits up to 10 s for a reply.
        SmackConfiguration.setDefaultPacketReplyTimeout(10000);

        connection = new XMPPTCPConnection(connectionConfig);
        // With reconnection off, a dropped connection goes straight to connectionClosedOnError and
        // the lost-connection path.
        ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
        // A static default that applies to rosters created afterwards, including the one created
        // on the next line; incoming subscription requests are approved without asking.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The roster is fetched at login, so its entries can be read right after authentication.
        Roster.getInstanceFor(connection).setRosterLoadedAtLogin(true);

        registerConnectionListener(listener);
    }

    /**
     * Builds a TLS context with trust managers from the app's provider and no client keys (first
     * init argument null). It returns null when TLS is unavailable or initialisation fails.
     */
    @SuppressLint("TrulyRandom")
    private SSLContext createSslContext() {
        SSLContext context = null;
        TrustManagerProvider managerProvider = new com.mivetor.anchor.security.TrustManagerProvider();

        try {
            context = SSLContext.getInstance("TLS");
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextInt();
            TrustManager[] trustManagers = managerProvider.getTrustManagers();
            context.init(null, trustManagers, secureRandom);

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        return context;
    }

    /**
     * Does nothing while already connected. A successful login triggers authenticated(), which
     * starts loginSucceededTask.
     */
    public void login(final String userName, final String pwd, final String deviceId) {
        if (!connection.isConnected()) {
            // Example: deviceId 42 gives resource Anchor42, so each device has its own session
            // under the same account.
            String resource = "Anchor" + deviceId;

            try {
                // Receipt parsers are registered globally before connecting, so incoming delivery
                // receipt elements are parsed; repeated logins register the same keys again.
                ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
                ProviderManager.addExtensionProvider("request", new DeliveryReceiptRequest().getNamespace(), new DeliveryReceiptRequest.Provider());

                // Requests stream resumption after a drop if the server supports stream
                // management.
                connection.setUseStreamManagementResumption(true);
                connection.connect();

                // A connect that returns without being connected is treated like a failed connect.
                if (connection.isConnected()) {
                    connection.login(userName, pwd, resource);
                    logger.info(tag, "XMPP Connection Successful");
                } else {
                    logger.debug(tag, "Failed to connect to XMPP server");

                    if (callback != null) {
                        new Thread(connectFailedTask).start();
                    }
                }
            } catch (SmackException e) {
                // Connection-level errors (SmackException, IOException) run connectFailedTask, and
                // XMPPException runs loginFailedTask. With no callback set, all of them end
                // silently.
                e.printStackTrace();
                if (callback != null) {
                    new Thread(connectFailedTask).start();
                    return;
                }

            } catch (IOException e) {
                if (callback != null) {
                    new Thread(connectFailedTask).start();
                    return;
                }

            } catch (XMPPException e) {
                if (callback != null) {
                    new Thread(loginFailedTask).start();
                    return;
                }
            }
        }
    }

    /**
     * Only authenticated, connectionClosedOnError and reconnectionFailed reach the
     * ConnectionCallback; a normal close reaches only CallControls. Mapping: authenticated runs
     * startCall, every close or failed reconnection runs transferCall, and a successful
     * reconnection runs holdCall, each on a fresh thread so the listener thread is not blocked.
     */
    private void registerConnectionListener(final ConnectionCallback listener) {
        connectionListener = new ConnectionListener() {

            @Override
            public void connected(XMPPConnection connection) {
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                // Fires on a fresh login and on a resumed stream alike; both lead to startCall.
                listener.onAuthenticated();

                if (callback != null) {
                    new Thread(loginSucceededTask).start();
                }
            }

            @Override
            public void connectionClosed() {
                logger.info(tag, "Connection to XMPP server closed.");

                if (callback != null) {
                    new Thread(connectionLostTask).start();
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                listener.onDisconnected();

                if (callback != null) {
                    new Thread(connectionLostTask).start();
                }
            }

            @Override
            public void reconnectionSuccessful() {
                if (callback != null) {
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            callback.holdCall();
                        }
                    }).start();
                }
            }

            @Override
            public void reconnectingIn(int i) {
            }

            @Override
            public void reconnectionFailed(Exception e) {
                listener.onDisconnected();

                if (callback != null) {
                    new Thread(connectionLostTask).start();
                }
            }
        };

        this.connection.addConnectionListener(connectionListener);
    }

    /**
     * Remembered so close can unregister it; only the most recently added listener is kept.
     */
    void addRosterListener(RosterListener listener) {
        rosterListener = listener;
        Roster.getInstanceFor(connection).addRosterListener(listener);
    }

    private void disconnectQuietly() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public boolean isAuthenticated() {
        return (connection != null && connection.isAuthenticated());
    }

    /**
     * Acts only while connected. It unregisters the listeners, disconnects off the calling thread
     * and clears the connection field once that succeeds, so getConnection can then return null.
     * connectionConfig is cleared in every case.
     */
    public void close() {
        logger.info(tag, "Close for XMPP Manager Called");
        if (connection != null && connection.isConnected()) {
            Roster.getInstanceFor(connection).removeRosterListener(rosterListener);

            // Removed before disconnecting so this close does not fire connectionClosed and its
            // transferCall.
            connection.removeConnectionListener(connectionListener);
            connectionListener = null;

            TaskRunner.execute(context, new BackgroundTask<Object>() {
                @Override
                public Object doInBackground() {
                    disconnectQuietly();
                    return null;
                }
            }, new TaskCallback<Object>() {
                @Override
                public void onSuccess(Context context, Object result) {
                    connection = null;
                }

                @Override
                public void onError(Context context, Exception e) {
                }
            });
        }
        connectionConfig = null;
    }

    /**
     * Unlike close, keeps the listeners, so connectionClosed fires and runs connectionLostTask
     * when a callback is set.
     */
    public void disconnect() {
        if (this.connection != null && this.connection.isConnected()) {
            this.connection.disconnect();
        }
    }

    public void setCallback(final CallControls callback) {
        this.callback = callback;
    }

    /**
     * Runs after authentication.
     */
    private final Runnable loginSucceededTask = new Runnable() {
        @Override
        public void run() {
            CallControls cb = XmppManager.this.callback;
            if (cb != null) {
                cb.startCall();
            }
        }
    };

    /**
     * Runs when connecting fails.
     */
    private final Runnable connectFailedTask = new Runnable() {
        @Override
        public void run() {
            CallControls cb = XmppManager.this.callback;
            if (cb != null) {
                cb.endCall();
            }
        }
    };

    /**
     * Runs when the connection closes or a reconnection fails.
     */
    private final Runnable connectionLostTask = new Runnable() {
        @Override
        public void run() {
            CallControls cb = XmppManager.this.callback;
            if (cb != null) {
                cb.transferCall();
            }
        }
    };

    /**
     * Runs on an XMPPException during connect or login.
     */
    private final Runnable loginFailedTask = new Runnable() {
        @Override
        public void run() {
            CallControls cb = XmppManager.this.callback;
            if (cb != null) {
                cb.resumeCall();
            }
        }
    };
}
