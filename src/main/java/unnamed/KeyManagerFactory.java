package unnamed;

import javax.inject.Provider;

import com.mivetor.anchor.security.KeyManager;

/**
 * Factory for instantiating objects based on the {@link KeyModule#createKeyManager()} method.
 */
public final class KeyManagerFactory implements Provider {
    private final KeyModule module;


    public KeyManagerFactory(KeyModule module) {
        assert module != null;
        this.module = module;
    }

    /**
     * Each call asks the module for a new KeyManager. The component wraps this factory so that
     * only one is made.
     */
    public KeyManager get() {
        return Preconditions.checkNotNull(
                module.createKeyManager(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Provider<KeyManager> create(KeyModule module) {
        return new KeyManagerFactory(module);
    }
}
