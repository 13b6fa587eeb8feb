package unnamed;

/**
 * Contract class for a matcher between string resource id and its string
 */
public interface StringResolver {
    /**
     * Resolves a resource id to its corresponding string
     *
     * @param resId Resource id
     * @return String
     */
    String resolve(int resId);
}
