/*
 * Models a cache lookup outcome as a hit or a miss; both report whether the channel was refreshed,
 * and a miss may also carry the channel error.
 */
package app.messagecollection

import app.error.SendbirdException

internal sealed interface CacheResult {
    val channelRefreshed: Boolean

    /**
     * Equality and hash depend only on channelRefreshed, so two hits with the same flag compare
     * equal.
     */
    class CacheHit(override val channelRefreshed: Boolean) : CacheResult {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheHit) return false

            if (channelRefreshed != other.channelRefreshed) return false

            return true
        }

        override fun hashCode(): Int {
            return if (channelRefreshed) 1 else 0
        }

        override fun toString(): String {
            return "CacheHit(channelRefreshed=$channelRefreshed)"
        }
    }

    /**
     * channelException defaults to null, so two misses without an error compare equal when their
     * refresh flags match.
     */
    class CacheMiss(
        override val channelRefreshed: Boolean,
        val channelException: SendbirdException? = null,
    ) : CacheResult {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CacheMiss) return false

            if (channelRefreshed != other.channelRefreshed) return false
            if (channelException != other.channelException) return false

            return true
        }

        override fun hashCode(): Int {
            var result = if (channelRefreshed) 1 else 0
            // Combines the flag value 0 or 1 with the error hash; for example, refreshed with no
            // error gives 31 * 1 + 0 = 31.
            result = 31 * result + (channelException?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "CacheMiss(channelRefreshed=$channelRefreshed, channelException=$channelException)"
        }
    }
}
