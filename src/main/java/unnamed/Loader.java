package unnamed;

import android.content.Context;

/**
 * Resource loader that retrieves a resource from a source
 *
 * @param <T> Resource type
 */
public interface Loader<T> {
    /**
     * Retrieves the loaded resource
     *
     * @param context        Application context
     * @param resourceSource Source from which to load the resource
     * @return Resource
     */
    T load(Context context, ResourceSource<T> resourceSource);
}
