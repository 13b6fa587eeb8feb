/*
 * Yields a ConnectionManager on each get(): it pulls a Context from the stored provider, passes it
 * to NetworkModule.createConnection and checks the result against null. The module and provider
 * are fixed at construction; create() builds one typed as Provider<ConnectionManager>.
 */
package unnamed;

import javax.inject.Provider;

import android.content.Context;

import com.mivetor.anchor.connection.ConnectionManager;

/**
 * Factory for instantiating objects based on the {@link NetworkModule#createConnection(Context)} method.
 */
public final class NetworkModuleConnectionFactory implements Provider {
    private final NetworkModule module;
    private final Provider<Context> context;


    public NetworkModuleConnectionFactory(
            NetworkModule module, Provider<Context> context) {
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * The Context is fetched on every call, so the provider is not used when the factory is
     * constructed.
     */
    public ConnectionManager get() {
        return Preconditions.checkNotNull(
                module.createConnection(context.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<ConnectionManager> create(
            NetworkModule module, Provider<Context> context) {
        return new NetworkModuleConnectionFactory(module, context);
    }
}
