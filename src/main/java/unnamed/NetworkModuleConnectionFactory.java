package unnamed;

import android.content.Context;

import com.mivetor.anchor.connection.ConnectionManager;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createConnection(Context)} method.
 */
public final class NetworkModuleConnectionFactory implements so {
    private final NetworkModule module;
    private final vg<Context> context;

    @Override
    public Object b() {
        return get();
    }

    public NetworkModuleConnectionFactory(
            NetworkModule module, vg<Context> context) {
        // The asserts are checked only with assertions enabled. A null module otherwise surfaces
        // as NullPointerException in get().
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Each call asks the module for a new ConnectionManager. The context is read from the provider
     * at that time, not at construction.
     */
    public ConnectionManager get() {
        return sp.a(
                module.createConnection(context.b()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static so<ConnectionManager> create(
            NetworkModule module, vg<Context> context) {
        return new NetworkModuleConnectionFactory(module, context);
    }
}
