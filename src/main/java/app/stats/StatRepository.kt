package app.stats

import stats.BaseStat
import app.error.SendbirdException
import app.concurrency.Response
import stats.StatConfig
import stats.StatConfigType
import stats.StatType
import stats.StatsManager

internal interface StatRepository {
    /**
     * Drops held stats whose type is not in the set.
     */
    fun setAllowedStatTypes(allowedStatTypes: Set<StatType>)
    fun onStatStatusChanged(state: StatsManager.StatState, statConfig: StatConfig)


    /**
     * Returns up to count stats from the cache without removing them.
     */
    fun takeCachedStats(count: Int): List<BaseStat>
    /**
     * A null error means the batch was delivered.
     */
    fun onStatsSent(stats: List<BaseStat>, error: SendbirdException?)
    fun isSendable(statConfig: StatConfig, fromAuth: Boolean): Boolean
    /**
     * Returns false when the stat is not stored.
     */
    fun saveStat(state: StatsManager.StatState, stat: BaseStat): Boolean
    fun clearStats()
    fun restorePendingStats()

    companion object {
        /**
         * Builds the collector that batches and sends the stats kept in repository.
         */
        operator fun invoke(
            statConfigType: StatConfigType,
            repository: StatRepository,
            onFlush: (stats: List<BaseStat>) -> Response<*>,
            isDailyStat: Boolean = false
        ): StatCollector = StatCollectorImpl(statConfigType, repository, onFlush, isDailyStat)
    }
}
