/*
 * Keeps realtime stats in two in-memory lists mirrored to a persistent store: a cache of stats
 * ready to send, and a pending list used while the stats state is PENDING. saveStat routes each
 * new stat by state. A later switch to ENABLED or COLLECT_ONLY passes the pending stats through
 * saveStat again. Senders read the front of the cache with takeCachedStats, and onStatsSent drops
 * that prefix on success and records the stats in a sent set so they cannot be saved again.
 * isSendable decides when to send from count thresholds and time since the last send. Each list is
 * guarded by its own monitor.
 */
package app.stats

import android.content.Context
import app.concurrency.TimeUtils
import app.concurrency.copyList
import app.error.SendbirdException
import app.log.Logger
import stats.BaseStat
import stats.RealtimeStat
import stats.RealtimeStatStore
import stats.StatConfig
import stats.StatType
import stats.StatsManager

internal class RealtimeStatRepository(context: Context) : StatRepository {
    /**
     * Ordered oldest first and also used as its own lock; onStatsSent assumes the stats just sent
     * are the first entries here.
     */
    private val cachedStats: MutableList<RealtimeStat> = mutableListOf()
    /**
     * Holds stats saved while the state is PENDING, plus any that restorePendingStats reloads from
     * the store.
     */
    private val pendingStats: MutableList<RealtimeStat> = mutableListOf()
    /**
     * Lazy, so the store is only built on first use.
     */
    private val store: RealtimeStatStore by lazy { RealtimeStatStore(context) }

    /**
     * Stats acknowledged by a successful send; as a HashSet it matches by equals and hashCode, and
     * saveStat rejects any match.
     */
    private val sentStats = HashSet<BaseStat>()

    /**
     * Removes every stat whose type is not in the set from both lists and the store; an empty set
     * removes all of them.
     */
    override fun setAllowedStatTypes(allowedStatTypes: Set<StatType>) {
        synchronized(cachedStats) {
            cachedStats.removeAll { !allowedStatTypes.contains(it.type) }
        }
        synchronized(pendingStats) {
            pendingStats.removeAll { !allowedStatTypes.contains(it.type) }
        }
        store.clearDisallowedStats(allowedStatTypes)
    }

    override fun onStatStatusChanged(
        state: StatsManager.StatState,
        statConfig: StatConfig
    ) {
        Logger.d(">> RealtimeStatCollector::onStatStatusChanged() stats: $state")
        when (state) {
            StatsManager.StatState.DISABLED -> clearStats()
            StatsManager.StatState.ENABLED,
            StatsManager.StatState.COLLECT_ONLY -> {
                // Each stat from the list returned by copyList goes through saveStat with the new
                // state, so it reaches the cache unless it was already sent or cached.
                copyList(pendingStats).forEach { pendingStat ->
                    saveStat(state, pendingStat)
                }
            }
            else -> {
                // no-op
            }
        }
    }


    /**
     * Only reads the front of the cache; count above the size returns everything, and a negative
     * count makes take throw.
     */
    override fun takeCachedStats(count: Int): List<BaseStat> {
        return synchronized(cachedStats) {
            cachedStats.take(count)
        }
    }

    override fun onStatsSent(stats: List<BaseStat>, error: SendbirdException?) {
        Logger.d(">> RealtimeStatRepository::onStatsSent(stats: ${stats.size}, e: $error")
        // On error nothing changes, so the same stats stay cached for the next attempt.
        if (error == null) {
            val remainder: List<RealtimeStat>
            synchronized(cachedStats) {
                var keepers: List<RealtimeStat> = try {
                    // Drops the first stats.size entries, e.g. 10 cached and 4 sent leaves entries
                    // 4 to 9; if more were sent than are cached, subList throws and the cache ends
                    // up empty.
                    cachedStats.subList(stats.size, cachedStats.size).toList()
                } catch (e: Exception) {
                    emptyList()
                }

                cachedStats.clear()
                cachedStats.addAll(keepers)
                remainder = keepers
                Logger.d("sent stats: ${stats.size}, remaining: ${keepers.size}, cached stat count: ${cachedStats.size}")
            }

            synchronized(sentStats) {
                sentStats.addAll(stats)
            }

            // Records the send time that isSendable measures from, then rewrites the store so it
            // holds only the unsent remainder.
            this.store.updateLastSentAt()
            this.store.clearStats()
            this.store.replaceStats(remainder)
        }
    }

    /**
     * iff 1) a certain amount of cached stats exists or 2) min-interval has lapsed
     */
    override fun isSendable(statConfig: StatConfig, fromAuth: Boolean): Boolean {
        val size = cachedStats.size
        val sendThreshold = statConfig.minStatCount
        val lowerThreshold = statConfig.lowerThreshold
        Logger.d("++ RealtimeStatCollector appendStatAsJson. count: $size, minStatCount: $sendThreshold, lowerThreshold=$lowerThreshold")

        // Example with lowerThreshold 2 and minStatCount 10: size 2 is false, size 10 is true, and
        // size 5 is true only if the last send was at least minIntervalSec ago.
        if (size <= lowerThreshold) {
            return false
        }

        val sendable = size >= sendThreshold
        val lastSentAt = store.lastSentAt

        // A full batch sends at once; with no recorded send yet (lastSentAt at or below zero), a
        // short batch does not.
        if (sendable || lastSentAt <= 0) {
            return sendable
        }

        // Seconds become milliseconds to match the elapsed time since lastSentAt.
        val minInterval = statConfig.minIntervalSec * 1000L
        val interval = TimeUtils.now() - lastSentAt
        Logger.d("interval: ${interval}, minInterval: $minInterval")
        return interval >= minInterval
    }

    override fun saveStat(
        state: StatsManager.StatState,
        stat: BaseStat
    ): Boolean {
        // Returns true only when the stat was stored; the type, sent and cached checks come before
        // the state, so a rejected stat never touches the store.
        Logger.d(">> RealtimeStatRepository::saveStats(stat: $stat) state: $state")
        // check if stat is valid
        if (stat !is RealtimeStat) {
            Logger.d(">> RealtimeStatCollector::appendStats(stat: $stat) invalid stat type")
            return false
        }
        // check if stats already sent
        synchronized(sentStats){
            if(sentStats.contains(stat)) {
                Logger.d(">> RealtimeStatCollector::appendStats(stat: $stat) already sent")
                return false
            }
        }
        // check if stat already exists
        synchronized(cachedStats){
            if (cachedStats.contains(stat)) {
                Logger.d(">> RealtimeStatCollector::appendStats(stat: $stat) already cached")
                return false
            }
        }
        // check stats state
        when (state) {
            StatsManager.StatState.DISABLED -> {
                // not supposed to be send
                return false
            }
            // Stored but not sendable until the state changes to ENABLED or COLLECT_ONLY.
            StatsManager.StatState.PENDING -> {
                synchronized(pendingStats) {
                    pendingStats.add(stat)
                }
                store.appendStat(stat)
            }
            StatsManager.StatState.COLLECT_ONLY,
            StatsManager.StatState.ENABLED -> {
                synchronized(cachedStats) {
                    cachedStats.add(stat)
                }
                store.appendStat(stat)
            }
        }
        return true
    }

    /**
     * sentStats is kept, so stats already sent are still rejected after a clear.
     */
    override fun clearStats() {
        synchronized(cachedStats) {
            cachedStats.clear()
        }
        synchronized(pendingStats) {
            pendingStats.clear()
        }
        store.clearAll()
    }

    override fun restorePendingStats() {
        // Appends every stored stat to the pending list.
        synchronized(pendingStats) { this.pendingStats.addAll(store.getStats()) }
    }

}
