package unnamed;

import java.util.ArrayList;

/**
 * Callback which also passes a list of string results
 */
public interface ResultCallback {
    /**
     * Callback which is executed with the result
     *
     * @param data Result data
     */
    void onResult(ArrayList<String> data);
}
