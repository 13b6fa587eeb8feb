package unnamed;

import javax.inject.Provider;

/**
 * Factory for instantiating objects based on the {@link MessagingModule#createPresenceCoordinator()} method.
 */
public final class MessagingFactory implements Provider {
    private final MessagingModule module;


    public MessagingFactory(MessagingModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new PresenceCoordinator. The component wraps this factory so that
     * only one is made.
     */
    public PresenceCoordinator get() {
        return Preconditions.checkNotNull(
                module.createPresenceCoordinator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<PresenceCoordinator> create(MessagingModule module) {
        return new MessagingFactory(module);
    }
}
