/*
 * Enumerates outcomes of a cache lookup: miss, hit or fetch.
 */
package stats

enum class CacheLookup {
    CACHE_MISS,
    CACHE_HIT,
    CACHE_FETCH;
}
