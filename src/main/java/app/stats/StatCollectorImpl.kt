/*
 * Sends the stats kept in a StatRepository on a single scheduled worker. appendStat saves through
 * the repository while the worker is active. trySendStats checks isSendable and a flushing flag,
 * then schedules sendStatsInWorker after a delay. The worker reads batches, hands each to
 * onStatFlushed, and reports the result to the repository and the onStatsSent callback. The flag
 * is cleared when the worker ends.
 */
package app.stats

import app.concurrency.ExecutorUtils
import app.concurrency.LoggingScheduledExecutor
import app.concurrency.Response
import app.error.SendbirdException
import app.log.Logger
import stats.BaseStat
import stats.StatConfig
import stats.StatConfigType
import stats.StatType
import stats.StatsManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal open class StatCollectorImpl constructor(
    val statConfigType: StatConfigType,
    private val repository: StatRepository,
    private var onStatFlushed: (stats: List<BaseStat>) -> Response<*>,
    private val sendAllBatches: Boolean = false,
) : StatCollector {

    private val sendWorker: LoggingScheduledExecutor = LoggingScheduledExecutor.factory.create("sc-sw")

    /**
     * Set in trySendStats and cleared only in the worker's finally block, so at most one send is
     * scheduled or running at a time.
     */
    private val isFlushing: AtomicBoolean = AtomicBoolean(false)

    open var onStatsSending: ((stats: List<BaseStat>) -> Unit)? = null
    open var onStatsSent: ((e: SendbirdException?) -> Unit)? = null

    override fun setAllowedStatTypes(allowedStatTypes: Set<StatType>) {
        getRepository().setAllowedStatTypes(allowedStatTypes)
    }
    override fun onStatStatusChanged(state: StatsManager.StatState, statConfig: StatConfig) {
        Logger.d(">> StatCollectorContractImpl::onStatStatusChanged($statConfigType) stats: $state")
        when(state) {
            StatsManager.StatState.DISABLED -> sendWorker.setDisabled(true)
            else -> {}
        }
        getRepository().onStatStatusChanged(state, statConfig)
    }

    override fun getRepository() = repository

    /**
     * Synchronized so the sendable check and flag update are not interleaved by concurrent
     * callers.
     */
    @Synchronized
    override fun trySendStats(
        statConfig: StatConfig,
        allowedStatTypes: Set<StatType>,
        fromAuth: Boolean,
        delayMillis: Long?,
    ) {
        Logger.d(">> StatCollectorContractImpl::trySendStats($statConfigType).")
        val isSendable = getRepository().isSendable(statConfig, fromAuth)
        Logger.d(">> StatCollectorContractImpl::trySendStats($statConfigType), isFlushing: ${isFlushing.get()}, isSendable: $isSendable")
        // Short-circuit: when not sendable the flag is left alone; getAndSet returns true if a
        // flush is already underway.
        if (!isSendable || isFlushing.getAndSet(true)) {
            return
        }

        // An explicit delay wins; otherwise a whole number of seconds is picked, e.g. range 3
        // gives 0, 1000, 2000 or 3000 ms.
        val randomDelayMs = delayMillis ?: (0L..statConfig.requestDelayRangeSec).random() * 1000
        Logger.d("sendStats() sendWorker: ${ExecutorUtils.isActive(sendWorker)}, randomDelayMs: $randomDelayMs" )
        ExecutorUtils.schedule(sendWorker,
            {sendStatsInWorker(allowedStatTypes, statConfig)}, randomDelayMs, TimeUnit.MILLISECONDS)
    }

    override fun destroy() {
        Logger.d("destroy($statConfigType)")
        // Stops the worker before the repository is cleared.
        sendWorker.shutdownNow()
        clearStats()
    }

    override fun appendStat(state: StatsManager.StatState, stat: BaseStat): Boolean {
        // Once the worker is inactive, new stats are refused and not stored.
        if(isWorkerInactive()) return false
        return getRepository().saveStat(state, stat)
    }

    open fun clearStats() {
        getRepository().clearStats()
    }

    private fun sendStatsInWorker(allowedStatTypes: Set<StatType>, statConfig: StatConfig) {
        try {
            // Reapplies the allowed types before reading, so disallowed stats are removed rather
            // than sent.
            getRepository().setAllowedStatTypes(allowedStatTypes)
            val lowerThreshold = statConfig.lowerThreshold
            while (true) {
                // Peeks only; stats leave the cache in onStatsSent and only when there is no
                // error.
                val sendable = getRepository().takeCachedStats(statConfig.maxStatCountPerRequest)
                Logger.d("sendStats($statConfigType) in worker. stats: ${sendable.size}")

                // Stops when the batch is empty or smaller than lowerThreshold.
                if (sendable.isEmpty() || sendable.size < lowerThreshold) {
                    Logger.d("sendStats($statConfigType) in worker. no more sendable stats.")
                    return
                }

                this.onStatsSending?.invoke(sendable)
                val response = this.onStatFlushed(sendable)
                val success = response is Response.Success

                this.getRepository().onStatsSent(sendable, response.findError())
                this.onStatsSent?.invoke(response.findError())

                // Keeps sending further batches only when sendAllBatches is set and this send
                // succeeded; a failure ends the loop with stats still cached.
                if (this.sendAllBatches && success) {
                    continue
                }
                break
            }
        } catch (e: Throwable) {
            Logger.e(e)
        } finally {
            isFlushing.set(false)
        }
    }

    fun isWorkerInactive(): Boolean = !ExecutorUtils.isActive(sendWorker)
}
