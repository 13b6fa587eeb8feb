/*
 * Wraps a ServiceModule so that each get() calls provideCallController and returns its result
 * after a null check; create() returns the factory as Provider<CallController>.
 */
package unnamed;

import javax.inject.Provider;

/**
 * Factory for instantiating objects based on the {@link ServiceModule#provideCallController()} method.
 */
public final class ServiceModuleCallControllerFactory implements Provider {
    private final ServiceModule module;


    /**
     * Checked only with assertions enabled; a null module otherwise surfaces as a
     * NullPointerException in get().
     */
    public ServiceModuleCallControllerFactory(ServiceModule module) {
        assert module != null;
        this.module = module;
    }

    public CallController get() {
        return Preconditions.checkNotNull(
                module.provideCallController(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<CallController> create(ServiceModule module) {
        return new ServiceModuleCallControllerFactory(module);
    }
}
