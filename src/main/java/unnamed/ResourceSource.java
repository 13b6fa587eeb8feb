package unnamed;

import android.content.Context;

/**
 * Contract class for a sources from which a resource can be loaded
 *
 * @param <T> Resource type
 */
public interface ResourceSource<T> {
    /**
     * Retrieves the loaded resource
     *
     * @param context Application context
     * @return Resource
     */
    T load(Context context);
}
