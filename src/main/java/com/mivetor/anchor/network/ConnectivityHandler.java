/*
 * Tracks device connectivity and reacts to changes. The constructor looks up the system
 * ConnectivityManager and wires a NetworkEvents source to an Otto bus, then registers this object
 * on the main thread so onConnectivityChanged receives each ConnectivityEvent. Lost-internet
 * states pause video on the MediaControls receiver. Recovered states resume it or, when no
 * receiver is set, may start ConnectionService. Registration and teardown are both posted to the
 * main looper, so initialise and close take effect there in call order. isNetworkAvailable and
 * isNetworkConnected query the active network directly.
 */
package com.mivetor.anchor.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.connection.ConnectionService;
import com.mivetor.anchor.events.MainThreadBus;
import com.mivetor.anchor.views.sqrActivities.LoginActivity;
import com.mivetor.anchor.views.sqrActivities.welcome.WelcomeActivity;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AndroidLogger;
import unnamed.BusWrapper;
import unnamed.ConnectivityEvent;
import unnamed.ConnectivityState;
import unnamed.Logger;
import unnamed.MediaControls;
import unnamed.NetworkEvents;

public class ConnectivityHandler {
    private final String CLASS_NAME = this.getClass().getSimpleName();
    private final Logger Log = new AndroidLogger();

    /**
     * Looked up once in the constructor; both network queries read the active network from it.
     */
    private ConnectivityManager connectivityManager = null;
    /**
     * Optional. When it is null, recovery may start ConnectionService instead of resuming video.
     */
    private MediaControls networkConnectionEventReceiver = null;
    private MainThreadBus bus = null;
    private NetworkEvents networkEvents = null;

    /**
     * True from initialise until a posted close runs on the main thread.
     */
    private AtomicBoolean initialised = new AtomicBoolean(false);

    private Context ctx;

    public ConnectivityHandler(Context ctx) {
        this.ctx = ctx;
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        initialise();
    }

    public void initialise() {
        this.initialised.set(true);

        if (bus == null) {
            bus = new MainThreadBus();
        }

        if (networkEvents == null) {
            // The wrapper forwards NetworkEvents' posts to this bus, where onConnectivityChanged
            // is subscribed.
            networkEvents = new NetworkEvents(ctx, getOttoBusWrapper(bus));
        }

        // Registering and starting run on the main looper, in queue order with any teardown that
        // close posted there.
        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rebuilds the bus and events source when a close() posted earlier has nulled
                    // them before this runnable runs.
                    if (bus == null) {
                        bus = new MainThreadBus();
                    }
                    if (networkEvents == null) {
                        networkEvents = new NetworkEvents(ctx, getOttoBusWrapper(bus));
                    }
                    initialised.set(true);
                    bus.register(ConnectivityHandler.this);
                    networkEvents.start();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The wrapper keeps the bus it was given rather than the field, so it still posts there after
     * close nulls the field.
     */
    private BusWrapper getOttoBusWrapper(final MainThreadBus bus) {
        return new BusWrapper() {
            @Override
            public void post(Object event) {
                bus.post(event);
            }
        };
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available here; isNetworkConnected below
        // does not count it. When there is no active network, both return false.
        return (info != null && info.isConnectedOrConnecting());
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    public void close() {

        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bus != null) {
                        bus.unregister(ConnectivityHandler.this);
                    }

                    if (networkEvents != null) {
                        networkEvents.stop();
                    }
                } catch (Exception ignored) {
                } finally {
                    // The finally block resets state even when unregistering or stopping throws.
                    bus = null;
                    networkEvents = null;

                    initialised.set(false);
                }
            }
        });

    }

    @Subscribe
    public void onConnectivityChanged(ConnectivityEvent event) {
        ConnectivityState state = event.getState();

        // Only the listed states act. UNKNOWN is just logged, and any other state is ignored.
        switch (state) {
            case OFFLINE:
            case WIFI_CONNECTED_HAS_NO_INTERNET:
                Log.info(CLASS_NAME, "Connection: Internet connection lost");
                onInternetConnectionLost();
                break;
            case MOBILE_CONNECTED:
            case WIFI_CONNECTED:
            case WIFI_CONNECTED_HAS_INTERNET:
                Log.info(CLASS_NAME, "Connection: Internet connection recovered");
                onInternetConnectionRecovered();
                break;
            case UNKNOWN:
                Log.info(CLASS_NAME, "Connection: Unknown event");
                break;
        }
    }

    private void onInternetConnectionRecovered() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Read once into a local, so a receiver cleared between the check and the call is
                // never dereferenced.
                MediaControls receiver = networkConnectionEventReceiver;
                if (receiver != null) {
                    // With no receiver, the service starts only when ConnectionManager reports
                    // DISCONNECTED and neither LoginActivity nor WelcomeActivity is active.
                    receiver.resumeVideo();
                } else if (ConnectionManager.getState().equals(ConnectionManager.ConnectionState.DISCONNECTED) &&
                        !LoginActivity.isActive() && !WelcomeActivity.isActive()) {
                    ctx.startService(new Intent(ctx, ConnectionService.class));
                }
            }
        }).start();
    }

    private void onInternetConnectionLost() {
        // This outer check avoids starting a thread when no receiver is set; the thread checks
        // again on a local copy.
        if(networkConnectionEventReceiver != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    MediaControls receiver = networkConnectionEventReceiver;
                    if(receiver != null) {
                        receiver.pauseVideo();
                    }
                }
            }).start();
        }
    }

    public void setNetworkConnectionEventReceiver(MediaControls eventListener) {
        this.networkConnectionEventReceiver = eventListener;
    }

    public boolean isInitialised() {
        return this.initialised.get();
    }
}
