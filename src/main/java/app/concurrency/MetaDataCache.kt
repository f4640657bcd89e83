/*
 * A synchronized map whose every change carries a timestamp. A change older than the stored stamp
 * is ignored, and an accepted one moves the stamp forward. Readers get a copy.
 */
package app.concurrency

/**
 * A key-value cache stamped with the time of its latest change. A change older than the stamp is
 * dropped, so a late reply cannot undo a newer one.
 */
class MetaDataCache<K, V> {
    private val entries = mutableMapOf<K, V>()

    /**
     * Zero at start, so the first change with any non-negative stamp is accepted.
     */
    var timestamp: Long = 0L
        private set

    /**
     * A copy made under the lock, so callers can iterate it while other threads change the cache.
     */
    val map: Map<K, V>
        @Synchronized get() = entries.toMap()

    /** Replaces all entries; null values are left out. */
    @Synchronized
    fun setAll(values: Map<K, V?>, ts: Long) {
        // Equal stamps still apply. With a stamp of 100, a change at 100 goes through and one at
        // 99 is dropped.
        if (ts < timestamp) return
        entries.clear()
        values.forEach { (key, value) -> if (value != null) entries[key] = value }
        timestamp = ts
    }

    @Synchronized
    fun putAll(values: Map<K, V>, ts: Long) {
        if (ts < timestamp) return
        entries.putAll(values)
        timestamp = ts
    }

    /**
     * The stamp advances even when none of the keys were present.
     */
    @Synchronized
    fun removeAll(keys: List<K>, ts: Long) {
        if (ts < timestamp) return
        keys.forEach { entries.remove(it) }
        timestamp = ts
    }

    override fun toString(): String = "MetaDataCache(map=$map, timestamp=$timestamp)"
}
