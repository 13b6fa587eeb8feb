package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the system's connectivity broadcasts and posts a {@link ConnectivityEvent} to the given
 * bus whenever the device's connectivity changes. Broadcasts that leave it unchanged post nothing.
 */
public class NetworkEvents {

    private final Context context;
    private final BusWrapper bus;
    private final ConnectivityManager connectivityManager;

    /**
     * The state last posted, or null before the first broadcast, so the first one always posts.
     */
    private ConnectivityState lastState = null;
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityBroadcast();
        }
    };

    public NetworkEvents(Context context, BusWrapper bus) {
        this.context = context;
        this.bus = bus;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registers for connectivity broadcasts; the receiver runs on the main thread. A second call
     * without stop() in between does nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        started = true;
    }

    /**
     * Unregisters the receiver and forgets the last state, so a later start() posts again.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        context.unregisterReceiver(receiver);
        started = false;
        lastState = null;
    }

    private synchronized void onConnectivityBroadcast() {
        ConnectivityState state = getCurrentState();
        if (state != lastState) {
            lastState = state;
            bus.post(new ConnectivityEvent(state));
        }
    }

    /**
     * OFFLINE without a connected network; Wi-Fi and mobile by the active network's type; any
     * other connected type (ethernet, VPN...) is UNKNOWN.
     */
    private ConnectivityState getCurrentState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityState.OFFLINE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectivityState.WIFI_CONNECTED;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectivityState.MOBILE_CONNECTED;
            default:
                return ConnectivityState.UNKNOWN;
        }
    }
}
