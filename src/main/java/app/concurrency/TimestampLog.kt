/*
 * Process-wide record of named timestamps. Every method locks this object, and dump and
 * totalElapsed call snapshot under the same reentrant lock.
 */
package app.concurrency

object TimestampLog {
    val instance: TimestampLog get() = this
    val timestamps = mutableMapOf<String, Long>()

    @Synchronized
    fun record(key: String) {
        timestamps[key] = System.currentTimeMillis()
    }

    @Synchronized
    fun clear() {
        timestamps.clear()
    }

    @Synchronized
    fun snapshot(): List<Triple<String, Long, Long>> {
        val entries = timestamps.toList()
        // Keys keep their first insertion order, so each delta is taken against the prior entry:
        // a=100 and b=250 give (a,100,0) and (b,250,150), for a total of 150.
        return entries.mapIndexed { index, (key, timestamp) ->
            val previous = entries.getOrNull(index - 1)
            Triple(key, timestamp, previous?.let { timestamp - it.second } ?: 0L)
        }
    }

    @Synchronized
    fun dump(): String {
        return snapshot().joinToString("\n") {
            it.toString()
        }
    }

    @Synchronized
    fun totalElapsed(): Long {
        return snapshot().sumOf { it.third }
    }
}
