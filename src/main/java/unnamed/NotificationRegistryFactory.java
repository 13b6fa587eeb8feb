package unnamed;

import javax.inject.Provider;

/**
 * Factory for instantiating objects based on the {@link CoreModule#createNotificationRegistry()} method.
 */
public final class NotificationRegistryFactory implements Provider {
    private final CoreModule module;


    public NotificationRegistryFactory(CoreModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new NotificationRegistry. The component wraps this factory so that
     * only one is made.
     */
    public NotificationRegistry get() {
        return Preconditions.checkNotNull(
                module.createNotificationRegistry(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<NotificationRegistry> create(CoreModule module) {
        return new NotificationRegistryFactory(module);
    }
}
