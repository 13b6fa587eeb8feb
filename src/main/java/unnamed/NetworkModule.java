/*
 * Builds network-related objects, returning a new instance on every call with nothing cached. All
 * methods except createNetworkManager need a Context from the caller; the matching factories pass
 * the value of their Provider<Context>.
 */
package unnamed;

import android.content.Context;

import com.mivetor.anchor.connection.ConnectionManager;
import com.mivetor.anchor.network.ConnectivityHandler;
import com.mivetor.anchor.network.NetworkManager;

/**
 * Module providing connection and network related objects.
 */
public class NetworkModule {

    ConnectionManager createConnection(Context context) {
        return new ConnectionManager(context);
    }

    BackupManager createBackupManager(Context context) {
        return new BackupManager(context);
    }

    ConnectivityHandler createConnectivityHandler(Context context) {
        return new ConnectivityHandler(context);
    }

    /**
     * Takes no input, so its factory needs only the module and no Context provider.
     */
    NetworkManager createNetworkManager() {
        return new NetworkManager();
    }
}
