package unnamed;

import com.mivetor.anchor.network.NetworkManager;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createNetworkManager()} method.
 */
public final class NetworkModuleNetworkFactory implements so {
    private final NetworkModule module;

    @Override
    public Object b() {
        return get();
    }

    public NetworkModuleNetworkFactory(NetworkModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Takes no context, so this factory, unlike its siblings, depends only on the module. Each
     * call makes a new NetworkManager.
     */
    public NetworkManager get() {
        return sp.a(
                module.createNetworkManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<NetworkManager> create(NetworkModule module) {
        return new NetworkModuleNetworkFactory(module);
    }
}
