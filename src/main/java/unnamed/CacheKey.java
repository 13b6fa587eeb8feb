package unnamed;

/**
 * Key class to check for the equality of multiple attributes
 * at once
 */
class CacheKey {
    public final String name;
    public final boolean enabled;

    /**
     * Constructor
     *
     * @param name Name
     * @param enabled State flag
     */
    CacheKey(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * {@inheritDoc}
     *
     * Compares with all relevant parameters
     *
     * @param obj Object for comparison (only CacheKey is accepted)
     * @return True if there is equality
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;

        // Keys are equal when enabled matches and the names are equal or both null. The getClass
        // check keeps a subclass instance from ever equaling a CacheKey.
        if (this == obj) isEqual = true;
        else if (obj == null || getClass() != obj.getClass()) isEqual = false;
        else {
            CacheKey cacheKey = (CacheKey) obj;

            if (enabled != cacheKey.enabled) isEqual = false;
            else if (name != null ? !name.equals(cacheKey.name) : cacheKey.name != null) isEqual = false;
        }

        return isEqual;
    }

    /**
     * {@inheritDoc}
     *
     * Generates custom hash code
     *
     * @return Generated hashcode
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // For example, name "a" (hash 97) with enabled true gives 97 * 31 + 1 = 3008.
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
