/*
 * Wraps a NetworkModule so that each get() yields the result of createNetworkManager, checked
 * against null; create() returns it typed as Provider<NetworkManager>.
 */
package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.network.NetworkManager;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createNetworkManager()} method.
 */
public final class NetworkModuleNetworkFactory implements Provider {
    private final NetworkModule module;


    public NetworkModuleNetworkFactory(NetworkModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * No Context is involved, so a call depends only on the stored module and its
     * createNetworkManager result.
     */
    public NetworkManager get() {
        return Preconditions.checkNotNull(
                module.createNetworkManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<NetworkManager> create(NetworkModule module) {
        return new NetworkModuleNetworkFactory(module);
    }
}
