/*
 * Contract for a collector that takes stats through appendStat, follows the stats state and
 * allowed types, and sends batches from its repository via trySendStats until destroy.
 */
package app.stats

import stats.BaseStat
import stats.StatConfig
import stats.StatType
import stats.StatsManager

internal interface StatCollector {
    fun setAllowedStatTypes(allowedStatTypes: Set<StatType>)
    fun onStatStatusChanged(state: StatsManager.StatState, statConfig: StatConfig)
    fun getRepository(): StatRepository
    fun trySendStats(
        statConfig: StatConfig,
        allowedStatTypes: Set<StatType>,
        fromAuth: Boolean,
        delayMillis: Long?,
    )

    fun destroy()
    fun appendStat(state: StatsManager.StatState, stat: BaseStat): Boolean
}
