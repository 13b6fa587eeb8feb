package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a {@link BackgroundTask} on a worker thread and reports its result or failure to a
 * {@link TaskCallback} on the main thread.
 * <p/>
 * The callback runs even when the screen that started the task has gone meanwhile, so callbacks
 * check that their screen is still there before touching it.
 */
public final class TaskRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private TaskRunner() {
    }

    public static <T> void execute(final Context context, final BackgroundTask<T> task,
                                   final TaskCallback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.doInBackground();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(context, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(context, e);
                        }
                    });
                }
            }
        });
    }
}
