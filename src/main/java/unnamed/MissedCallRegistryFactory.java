package unnamed;

import javax.inject.Provider;

/**
 * Factory for instantiating objects based on the {@link CoreModule#createMissedCallRegistry()} method.
 */
public final class MissedCallRegistryFactory implements Provider {
    private final CoreModule module;


    public MissedCallRegistryFactory(CoreModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new MissedCallRegistry. The component wraps this factory so that
     * only one is made.
     */
    public MissedCallRegistry get() {
        return Preconditions.checkNotNull(
                module.createMissedCallRegistry(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<MissedCallRegistry> create(CoreModule module) {
        return new MissedCallRegistryFactory(module);
    }
}
