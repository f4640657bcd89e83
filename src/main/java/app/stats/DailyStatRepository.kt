/*
 * Stores daily record stats in a lazily created DailyRecordStore, with no in-memory list. PENDING,
 * ENABLED and COLLECT_ONLY stats go straight to the store, and takeCachedStats reads the store's
 * pending records. A successful send marks those records deleted and stamps the send time. Sending
 * requires at least one pending record and enough time since the last send.
 */
package app.stats

import android.content.Context
import app.concurrency.TimeUtils
import app.error.SendbirdException
import stats.BaseStat
import stats.DailyRecordStat
import app.log.Logger
import stats.DailyRecordStore
import stats.StatConfig
import stats.StatType
import stats.StatsManager.StatState

internal class DailyStatRepository(context: Context) : StatRepository {
    /**
     * The store is created on first use, not when the repository is built.
     */
    private val dailyManager by lazy { DailyRecordStore(context) }

    override fun setAllowedStatTypes(allowedStatTypes: Set<StatType>) {
        dailyManager.clearDisallowedStats(allowedStatTypes)
    }

    override fun onStatStatusChanged(state: StatState, statConfig: StatConfig) {
        Logger.dev(">> DailyStatRepository::onStatStatusChanged() stats: $state")
        when (state) {
            StatState.DISABLED -> {
                clearStats()
            }

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Left empty: pending records are read straight from the store, so there is nothing to reload.
     */
    override fun restorePendingStats() {
    }

    override fun takeCachedStats(maxCount: Int): List<BaseStat> {
        return dailyManager.pendingStats.take(maxCount)
    }

    override fun onStatsSent(stats: List<BaseStat>, e: SendbirdException?) {
        Logger.dev(">> DailyStatRepository::onStatsSent(stats: ${stats.size}, e: $e")
        // After a failed send, the records and lastSentAt stay as they were, so the same stats are
        // taken again next time.
        if (e != null) return
        dailyManager.updateLastSentAt()
        dailyManager.markDeleted(stats)
    }

    override fun isSendable(statConfig: StatConfig, fromAuth: Boolean): Boolean {
        // For example, a minIntervalSec of 60 gives 60000 ms; if the last send was 45000 ms ago,
        // isSendable returns false.
        val minimumInterval = statConfig.minIntervalSec * 1000L
        val count = dailyManager.countPending()
        Logger.dev("isSendable() count: $count")
        if (count <= 0) return false

        val lastSentAt = dailyManager.lastSentAt
        val interval = TimeUtils.currentTimeMillis() - lastSentAt // ms
        Logger.dev("isSendable() interval: $interval, count: $count, minimum interval: $minimumInterval")
        return interval >= minimumInterval
    }

    override fun saveStat(state: StatState, stat: BaseStat): Boolean {
        Logger.dev(">> DailyStatRepository::saveStats(stat: $stat) state: $state")
        // Only DailyRecordStat is accepted; any other stat is rejected with false.
        if (stat !is DailyRecordStat) {
            Logger.dev(">> DailyStatRepository::appendStats(stat: $stat) invalid stat type")
            return false
        }
        when (state) {
            StatState.DISABLED -> {
                // Do nothing
                return false
            }

            StatState.PENDING -> {
                dailyManager.saveStat(stat)
            }

            StatState.ENABLED,
            StatState.COLLECT_ONLY -> {
                dailyManager.saveStat(stat)
            }

            else -> {
                // Do nothing
            }
        }
        // This also returns true for states that reach the else branch, where nothing is stored.
        return true
    }

    override fun clearStats() {
        dailyManager.clear()
    }
}
