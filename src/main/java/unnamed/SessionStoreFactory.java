package unnamed;

import javax.inject.Provider;

import android.content.Context;

/**
 * Factory for instantiating objects based on the {@link ContextModule#createMessagingController(Context)} method.
 */
public final class SessionStoreFactory implements Provider {
    private final ContextModule module;
    private final Provider<Context> context;


    public SessionStoreFactory(ContextModule module, Provider<Context> context) {
        assert module != null;
        this.module = module;
        assert context != null;
        this.context = context;
    }

    /**
     * Each call asks the module for a new MessagingController; the context is read from its provider at
     * that time. The component wraps this factory so that only one is made.
     */
    public MessagingController get() {
        return Preconditions.checkNotNull(
                module.createMessagingController(context.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<MessagingController> create(ContextModule module, Provider<Context> context) {
        return new SessionStoreFactory(module, context);
    }
}
