package unnamed;

/**
 * Work that {@link TaskRunner} runs off the main thread.
 *
 * @param <T> the result handed to the {@link TaskCallback}
 */
public interface BackgroundTask<T> {

    /**
     * Runs on a background thread. Whatever it throws goes to {@link TaskCallback#onError}.
     */
    T doInBackground() throws Exception;
}
