package unnamed;

/**
 * Contract class for cacheable object that gives back its cache key
 *
 * @see CacheKey
 */
public interface KeyProvider {
    /**
     * @return Cache key containing unique identifiers of the object
     */
    CacheKey getKey();
}
