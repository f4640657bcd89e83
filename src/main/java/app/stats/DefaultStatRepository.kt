/*
 * Keeps default stats in two in-memory lists and mirrors them in a lazily created
 * DefaultStatStore. pendingStats holds stats recorded while the state is PENDING, and cachedStats
 * holds stats ready to send. A change to ENABLED or COLLECT_ONLY moves pending stats into the
 * cache, and DISABLED wipes both lists and the store. A sender takes up to maxCount stats from the
 * head of the cache; onStatsSent then drops that many from the head and rewrites the store with
 * the rest. Each list is locked on itself while it is changed.
 */
package app.stats

import android.content.Context
import app.concurrency.TimeUtils
import app.concurrency.copy
import app.error.SendbirdException
import stats.BaseStat
import stats.DefaultStat
import app.log.Logger
import stats.DefaultStatStore
import stats.StatConfig
import stats.StatType
import stats.StatsManager.StatState

internal class DefaultStatRepository(context: Context) : StatRepository {
    private val defaultManager by lazy { DefaultStatStore(context) }

    /**
     * Filled by PENDING saves and by restorePendingStats, and emptied into cachedStats when the
     * state becomes sendable.
     */
    private val pendingStats: ArrayList<DefaultStat> = arrayListOf()
    private val cachedStats: ArrayList<DefaultStat> = arrayListOf()

    override fun setAllowedStatTypes(allowedStatTypes: Set<StatType>) {
        synchronized(cachedStats) {
            cachedStats.removeAll { !allowedStatTypes.contains(it.type) }
        }
        synchronized(pendingStats) {
            pendingStats.removeAll { !allowedStatTypes.contains(it.type) }
        }
        defaultManager.clearDisallowedStats(allowedStatTypes)
    }

    override fun onStatStatusChanged(state: StatState, statConfig: StatConfig) {
        Logger.dev(">> DefaultStatRepository::onStatStatusChanged() stats: $state")
        when (state) {
            StatState.ENABLED,
            StatState.COLLECT_ONLY -> {
                // Move pending stats to the sendable cache
                pendingStats.copy().forEach {
                    // saveStat adds each stat to cachedStats and appends it to the store. The stat
                    // is then removed from pendingStats under that list's lock.
                    saveStat(state, it)
                    synchronized(pendingStats) { pendingStats.remove(it) }
                }
            }

            StatState.DISABLED -> {
                clearStats()
            }

            else -> {
                // Do nothing
            }
        }
    }

    override fun restorePendingStats() {
        // Persisted stats reach the cache only on the next change to ENABLED or COLLECT_ONLY.
        synchronized(pendingStats) { pendingStats.addAll(defaultManager.stats) }
    }

    override fun takeCachedStats(maxCount: Int): List<BaseStat> {
        return synchronized(cachedStats) {
            cachedStats.take(maxCount)
        }
    }

    override fun onStatsSent(stats: List<BaseStat>, e: SendbirdException?) {
        Logger.dev(">> DefaultStatRepository::onStatsSent(stats: ${stats.size}, e: $e")
        if (e != null) return

        val remaining = synchronized(cachedStats) {
            val remaining: List<DefaultStat> = try {
                // Assumes the sent stats were the head of the cache. For example, with 25 cached
                // and 20 sent, the last 5 remain. If more stats were sent than are cached, subList
                // throws, the remainder becomes empty and the cache is emptied.
                cachedStats.subList(stats.size, cachedStats.size).toList()
            } catch (e: Exception) {
                emptyList()
            }
            cachedStats.clear()
            cachedStats.addAll(remaining)
            Logger.dev("sent stats: ${stats.size}, remaining: ${remaining.size}, cached stat count: ${cachedStats.size}")
            remaining
        }
        // The store is cleared and refilled with exactly the unsent remainder, so it matches the
        // cache.
        defaultManager.updateLastSentAt()
        defaultManager.clearStats()
        defaultManager.replaceStats(remaining)
    }

    override fun isSendable(statConfig: StatConfig, fromAuth: Boolean): Boolean {
        val count = cachedStats.size
        val lowerThreshold = statConfig.lowerThreshold
        val minimumStatCount = statConfig.minStatCount
        val minimumInterval = statConfig.minIntervalSec * 1000L
        Logger.dev("++ DefaultStatRepository appendStatAsJson. count: $count lowerThreshold=$lowerThreshold, fromAuth=$fromAuth")
        // The cache must hold more stats than lowerThreshold before any other check runs.
        if (count <= lowerThreshold) {
            return false
        }
        if (!fromAuth) {
            // Outside auth, a negative minStatCount blocks sending. Otherwise the count must equal
            // minStatCount or be a multiple of 20: with minStatCount 10, counts 10 and 40 send and
            // 15 does not.
            if (minimumStatCount < 0 || (count != minimumStatCount && count.mod(20) != 0)) return false
        } else {
            // On the auth path only the time since the last send matters; minStatCount is not
            // checked.
            val lastSentAt = defaultManager.lastSentAt
            val interval = TimeUtils.currentTimeMillis() - lastSentAt // ms
            Logger.dev("++ DefaultStatRepository lastSentAt: $lastSentAt, interval: $interval, minInterval: $minimumInterval")
            if (interval < minimumInterval) return false
        }
        return true
    }

    override fun saveStat(state: StatState, stat: BaseStat): Boolean {
        Logger.dev(">> DefaultStatRepository::saveStats(stat: $stat) state: $state")
        if (stat !is DefaultStat) {
            Logger.dev(">> DefaultStatRepository::appendStats(stat: $stat) invalid stat type")
            return false
        }
        when (state) {
            StatState.DISABLED -> {
                // Do nothing
                return false
            }

            // PENDING stats are persisted but kept out of the cache, so they cannot be sent until
            // moved.
            StatState.PENDING -> {
                synchronized(pendingStats) {
                    pendingStats.add(stat)
                }
                defaultManager.appendStat(stat)
            }

            StatState.ENABLED,
            StatState.COLLECT_ONLY -> {
                synchronized(cachedStats) {
                    cachedStats.add(stat)
                }
                defaultManager.appendStat(stat)
            }

            else -> {
                // Do nothing
            }
        }
        // This also returns true for states that reach the else branch, where nothing is stored.
        return true
    }

    override fun clearStats() {
        synchronized(cachedStats) {
            cachedStats.clear()
        }
        synchronized(pendingStats) {
            pendingStats.clear()
        }
        // Wipes the persisted copy along with both in-memory lists.
        defaultManager.clearAll()
    }
}
