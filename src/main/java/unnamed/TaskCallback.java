package unnamed;

import android.content.Context;

/**
 * Receives the outcome of a {@link BackgroundTask} on the main thread, with the context the task
 * was started with. Exactly one of the two methods is called per task.
 *
 * @param <T> the task's result type
 */
public interface TaskCallback<T> {

    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
