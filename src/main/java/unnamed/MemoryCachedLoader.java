/*
 * Keeps the loaded resource in one field. After the first successful load, every call returns that
 * same object, whatever context is passed, because nothing ever clears the field.
 */
package unnamed;

import android.content.Context;

/**
 * Caches the resource loading
 *
 * @param <T> Resource type
 */
public class MemoryCachedLoader<T> extends CachedLoader<T> {
    private T value;

    public MemoryCachedLoader() {
        this(null);
    }

    public MemoryCachedLoader(Loader<T> delegate) {
        super(delegate);
    }

    @Override
    protected T getCached(Context context) {
        return value;
    }

    @Override
    protected void setCached(Context context, T data) {
        value = data;
    }

}
