package unnamed;

import javax.inject.Provider;

/**
 * Provider that computes its delegate's value once, using double-checked locking,
 * and caches it.
 */
public final class DoubleCheckProvider<T> implements Provider<T> {

    /**
     * This sentinel is distinct from any provided value, so a delegate that returns null still
     * counts as initialized and is cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider<T> provider;
    private volatile Object instance = UNINITIALIZED;

    private DoubleCheckProvider(Provider<T> provider) {
        assert provider != null;
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        // This should be a local variable because it's volatile; using local variable guarantees that
        // we only read volatile field once.
        Object result = instance;

        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    Object current = instance;
                    // The delegate may re-enter get() on the same thread, because the lock is
                    // reentrant, and set instance. A different result then signals a cycle, while
                    // the same result is accepted.
                    if (current != UNINITIALIZED && current != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                                + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    // The volatile write publishes the value, so later callers return without
                    // taking the lock.
                    instance = result;

                    // The delegate is no longer needed once the instance is cached
                    provider = null;
                }
            }
        }

        return (T) result;
    }

    /**
     * Case-specific safe factory method to make sure that double-checked provider is used for provided instance of
     * {@link Provider}.
     *
     * @param provider delegate provider
     * @param <T>      object type
     * @return provider
     */
    @SuppressWarnings("unchecked")
    public static <T> Provider<T> wrap(Provider<T> provider) {
        Preconditions.checkNotNull(provider);
        // An existing DoubleCheckProvider is returned as is, so each binding keeps a single cache.
        return provider instanceof DoubleCheckProvider ? provider : new DoubleCheckProvider<T>(provider);
    }
}
