package unnamed;

/**
 * A convenience interface for {@link android.util.Log} that
 * uses a String group parameter instead of a final static String tag.
 * <p/>
 * Equivalent methods perform the same functionality as
 * their {@link android.util.Log} counterparts.
 */
public interface Logger
{

    int verbose(String group, String msg);

    int verboseWithThrowable(String group, String msg, Throwable tr);

    int debug(String group, String msg);

    int info(String group, String msg);

    int warning(String group, String msg);

    int error(String group, String msg);

    /**
     * Unlike the other methods, this returns nothing, so callers get no count of bytes written.
     */
    void wtf(String group, String msg);

}
