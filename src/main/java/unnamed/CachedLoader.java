/*
 * Wraps resource loading with a cache. load first asks the subclass for a cached value. Only when
 * that is null does it fetch from the delegate loader or, if there is no delegate, straight from
 * the given source. It then hands the result to the subclass to store. Calls are serialized by the
 * lock on this instance.
 */
package unnamed;

import android.content.Context;

/**
 * Responsible for final caching of the resource
 *
 * @param <T> Resource type
 */
public abstract class CachedLoader<T> implements Loader<T> {

    private final Loader<T> delegate;

    public CachedLoader(Loader<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final synchronized T load(Context context, ResourceSource<T> resourceSource) {
        T result;

        result = getCached(context);
        if (result == null) {
            if (delegate != null) {
                result = delegate.load(context, resourceSource);
            } else {
                result = resourceSource.load(context);
            }
            // A null result throws NullPointerException here, so nothing is stored and the next
            // call loads again.
            cache(context, result);
        }

        return result;
    }

    private void cache(Context context, T data) {
        if (data == null) {
            throw new NullPointerException();
        }
        setCached(context, data);
    }

    protected abstract T getCached(Context context);

    protected abstract void setCached(Context context, T data);
}
