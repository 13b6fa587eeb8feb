package unnamed;

import android.content.Context;

import com.mivetor.anchor.network.ConnectivityHandler;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createConnectivityHandler(Context)} method.
 */
public final class NetworkModuleConnectivityHandlerFactory implements so {
    private final NetworkModule module;
    private final vg<Context> context;

    @Override
    public Object b() {
        return get();
    }

    public NetworkModuleConnectivityHandlerFactory(
            NetworkModule module, vg<Context> context) {
        // The asserts are checked only with assertions enabled. A null module otherwise surfaces
        // as NullPointerException in get().
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Each call builds a new ConnectivityHandler through the module. context.b() runs per call,
     * never in the constructor.
     */
    public ConnectivityHandler get() {
        return sp.a(
                module.createConnectivityHandler(context.b()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<ConnectivityHandler> create(
            NetworkModule module, vg<Context> context) {
        return new NetworkModuleConnectivityHandlerFactory(module, context);
    }
}
