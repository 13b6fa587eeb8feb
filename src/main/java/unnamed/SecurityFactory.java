package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.security.SecurityStateManager;

/**
 * Factory for instantiating objects based on the {@link KeyModule#createSecurityStateManager()} method.
 */
public final class SecurityFactory implements Provider {
    private final KeyModule module;


    public SecurityFactory(KeyModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new SecurityStateManager. The component wraps this factory so that
     * only one is made.
     */
    public SecurityStateManager get() {
        return Preconditions.checkNotNull(
                module.createSecurityStateManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<SecurityStateManager> create(KeyModule module) {
        return new SecurityFactory(module);
    }
}
