package unnamed;

import javax.inject.Provider;

/**
 * A marker interface for providers that are scoped.
 */
public interface ScopedProvider<T> extends Provider<T> {}
