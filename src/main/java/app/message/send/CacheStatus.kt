package app.message.send

sealed class CacheStatus {
    object CacheAvailable : CacheStatus()

    data class Cache(val fromChunk: Boolean) : CacheStatus()

    /**
     * CacheAvailable always counts as a hit. For Cache, the hit is taken from fromChunk.
     */
    val isCacheHit: Boolean get() = when(this) {
        is CacheAvailable -> true
        is Cache -> fromChunk
    }
}
