package unnamed;

/**
 * Ensures the truth of expressions involving one or more parameters to the calling
 * method.
 */
public final class Preconditions {

     /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param <T>       the type of the reference
     * @return non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference) {
        // Returning the reference allows checking and assigning in one expression, for example
        // this.x = checkNotNull(x).
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

     /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference    an object reference
     * @param errorMessage the exception message to use if the check fails
     * @param <T>          the type of the reference
     * @return non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        // The message is used unchanged. A null message gives an exception whose message is null.
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
