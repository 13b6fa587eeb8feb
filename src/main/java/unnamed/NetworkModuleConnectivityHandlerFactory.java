package unnamed;

import javax.inject.Provider;

import android.content.Context;

import com.mivetor.anchor.network.ConnectivityHandler;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createConnectivityHandler(Context)} method.
 */
public final class NetworkModuleConnectivityHandlerFactory implements Provider {
    private final NetworkModule module;
    private final Provider<Context> context;


    public NetworkModuleConnectivityHandlerFactory(
            NetworkModule module, Provider<Context> context) {
        // The asserts are checked only with assertions enabled. A null module otherwise surfaces
        // as NullPointerException in get().
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Each call builds a new ConnectivityHandler through the module. context.get() runs per call,
     * never in the constructor.
     */
    public ConnectivityHandler get() {
        return Preconditions.checkNotNull(
                module.createConnectivityHandler(context.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<ConnectivityHandler> create(
            NetworkModule module, Provider<Context> context) {
        return new NetworkModuleConnectivityHandlerFactory(module, context);
    }
}
