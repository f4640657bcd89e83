/*
 * Gates stat collection and upload on a state driven by connection and login commands. appendStat
 * notifies an optional listener, drops local-cache event stats when local cache is off, then on a
 * worker executor hands each allowed stat to the collector of its config group. Collectors upload
 * through onStatFlushed, which refuses unless ENABLED and counts consecutive failures. Login info
 * sets the state, the allowed types and the group configs' base values; state changes reach every
 * collector on the worker.
 */
package stats

import android.content.Context
import app.command.AuthenticatedByApiCommand
import app.command.AuthenticatedInfo
import app.command.ConnectingParams
import app.command.LogoutCommand
import app.concurrency.ExecutorFactory
import app.concurrency.Futures
import app.concurrency.Response
import app.concurrency.StatTypeRegistry
import app.concurrency.isNotNullOrEmpty
import app.concurrency.trySubmit
import app.core.BaseCommand
import app.error.SendbirdException
import app.event.CommandHandler
import app.log.Logger
import app.auth.LoginInfo
import app.request.StatsRequest
import app.sdk.AppContext
import app.stats.DailyStatRepository
import app.stats.DefaultStatRepository
import app.stats.RealtimeStatRepository
import app.stats.repository
import app.stats.StatRepository
import app.stats.StatCollector
import command.LoginEvent
import com.google.gson.JsonObject
import app.auth.AppInfo
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * allowedStatTypes starts as every type in the registry and is replaced in place by applyAppInfo
 * after login.
 */
internal class StatsManager(
    private val context: AppContext,
    private val allowedStatTypes: MutableSet<StatType> = StatTypeRegistry.types.values.flatten().toMutableSet(),
) : CommandHandler {

    /**
     * Only ENABLED lets sends and uploads proceed; every state is passed to collectors, which
     * decide what to keep.
     */
    enum class StatState {
        PENDING, ENABLED, DISABLED, COLLECT_ONLY
    }

    private var statListener: ((BaseStat) -> Unit)? = null

    private val executor = ExecutorFactory.newSingleExecutor("st-bw")
    private val deviceIdStore by lazy { StatDeviceIdStore(getContext()) }
    /**
     * Consecutive failed uploads; reset to 0 on success and on each applied login.
     */
    private val retryCount = AtomicInteger(0)
    private var state: StatState = StatState.PENDING
    /**
     * Each collector gets onStatFlushed, so every upload passes its state and retry checks.
     */
    private val statCollectors: Map<StatConfigType, StatCollector> = mapOf(
        StatConfigType.DAILY to StatRepository(
            StatConfigType.DAILY,
            DailyStatRepository(getContext()),
            onFlush = this::onStatFlushed,
            isDailyStat = true
        ),
        StatConfigType.DEFAULT to StatRepository(
            StatConfigType.DEFAULT,
            DefaultStatRepository(getContext()),
            onFlush = this::onStatFlushed,
        ),
        StatConfigType.REALTIME to StatRepository(
            StatConfigType.REALTIME,
            RealtimeStatRepository(getContext()),
            onFlush = this::onStatFlushed,
        )
    )
    /**
     * Per-group limits; DAILY differs only by a one-day (86400 s) minimum interval. applyLoginInfo
     * updates these instances in place.
     */
    private val statConfigs: Map<StatConfigType, StatConfig> = mapOf(
        StatConfigType.DEFAULT to StatConfig(),
        StatConfigType.DAILY to StatConfig(baseMinIntervalSec = TimeUnit.DAYS.toSeconds(1)),
        StatConfigType.REALTIME to StatConfig(),
    )

    /**
     * When non-null, its result replaces the network request in onStatFlushed.
     */
    private var flushOverride: ((List<BaseStat>) -> Response<JsonObject>)? = null

    /**
     * Queued ahead of any later worker task, so pending stats are restored before new ones are
     * handled.
     */
    init {
        executor.trySubmit {
            restorePendingStats()
        }
    }


    private fun restorePendingStats() {
        statCollectors.values.forEach { it.repository.restorePendingStats() }
    }

    private fun getContext(): Context = context.applicationContext

    private fun getStatConfig(statConfigType: StatConfigType): StatConfig = statConfigs[statConfigType] ?: StatConfig()
    private fun sendStatsIfPossible(
        statConfig: StatConfig,
        statCollector: StatCollector,
        fromAuth: Boolean = true,
        delayMs: Long? = null
    ) {
        Logger.debug(">> sendStatsIfPossible() state: $state, statConfig: $statConfig, delayMs: $delayMs")
        // Collectors receive a copy of the allowed types, taken at call time.
        if (state != StatState.ENABLED) return

        statCollector.trySendStats(statConfig, allowedStatTypes.toSet(), fromAuth, delayMs)
    }

    @Synchronized
    private fun setState(value: StatState) {
        // Notifies only on a real change: PENDING to ENABLED propagates, ENABLED to ENABLED does
        // not; propagation runs later on the worker.
        val isStateChanged = state != value
        state = value

        if (isStateChanged) {
            notifyStateChanged(value)
        }
    }

    private fun notifyStateChanged(value: StatState) {
        executor.trySubmit {
            propagateState(value)
        }
    }

    private fun propagateState(value: StatState) {
        statCollectors.forEach { (type, collector) ->
            collector.onStatStatusChanged(value, getStatConfig(type))
        }
    }

    private fun onAuthenticated() {
        Logger.verbose("onAuthenticated. state: $state")

        executor.trySubmit {
            sendStatsOnAuthenticated()
        }
    }

    private fun sendStatsOnAuthenticated() {
        // Rechecked on the worker because the state may change after this task is queued.
        if (state != StatState.ENABLED) return

        statCollectors.forEach {
            val statConfigType = it.key
            sendStatsIfPossible(getStatConfig(statConfigType), it.value)
        }
    }

    private fun applyLoginInfo(loginInfo: LoginInfo) {
        val appInfo = loginInfo.appInfo
        // Non-empty services with isEnabled give ENABLED, without it COLLECT_ONLY; otherwise
        // DISABLED.
        val newState = if (appInfo.services.isNotNullOrEmpty()) {
            if (appInfo.isEnabled) StatState.ENABLED else StatState.COLLECT_ONLY
        } else {
            StatState.DISABLED
        }

        setState(newState)
        retryCount.set(0)
        executor.trySubmit { applyAppInfo(appInfo) }

        // Only groups found in loginInfo.statConfigs by their value string get new base values;
        // others keep earlier settings.
        statConfigs.forEach {
            loginInfo.statConfigs[it.key.value]?.let { statConfig ->
                it.value.copyFrom(statConfig)
            }
        }
    }

    private fun applyAppInfo(appInfo: AppInfo) {
        allowedStatTypes.clear()
        // Keeps services that are registry keys and unions their types: services {a, b} with only
        // a registered leave exactly a's types; with none registered every stat is rejected.
        allowedStatTypes.addAll(appInfo.services.intersect(StatTypeRegistry.types.keys).mapNotNull {
            StatTypeRegistry.types[it]
        }.flatten())

        statCollectors.forEach {
            it.value.setAllowedStatTypes(allowedStatTypes)
        }
    }

    private fun appendStatInWorker(stat: BaseStat): Boolean {
        Logger.verbose("append(stat: $stat) in worker. state: $state, allowedStatTypes: $allowedStatTypes")

        if (!allowedStatTypes.contains(stat.type)) return false

        var isAppended = false
        statCollectors[stat.type.statConfigType]?.let {
            isAppended = it.appendStat(state, stat)
            Logger.verbose("append to repo: ${it.repository.javaClass.simpleName}, appended: $isAppended")

            if (isAppended) {
                // A successful append triggers an immediate send attempt, not marked as from auth.
                sendStatsIfPossible(getStatConfig(stat.type.statConfigType), it, fromAuth = false, delayMs = 0)
            }
        }
        return isAppended
    }

    /**
     * Shares setState's lock, so state checks, state changes and the counter move together; it
     * blocks until the request completes.
     */
    @Synchronized
    private fun onStatFlushed(stats: List<BaseStat>): Response<JsonObject> {
        Logger.debug(">> onStatFlushed() stats: ${stats.size}, retryCount: $retryCount")
        if (state != StatState.ENABLED) {
            return Response.Failure(
                SendbirdException(
                    message = "The upload request failed due to the state is not enabled",
                    code = 800220
                )
            )
        }

        // After 21 failures in a row retryCount is 21, so this attempt is refused and uploads stop
        // via COLLECT_ONLY.
        if (retryCount.get() > 20) {
            setState(StatState.COLLECT_ONLY)
            return Response.Failure(
                SendbirdException(
                    message = "The upload request failed due to the retry count being exceeded.",
                    code = 800270
                )
            )
        }

        val deviceId = deviceIdStore.getOrCreateDeviceId()
        val data = stats.map { it.toJson() }
        val statRequestParams = StatsRequest(deviceId, data)

        return (flushOverride?.invoke(stats) ?: context.requestQueue.send(statRequestParams).get()).apply {
            when (this) {
                is Response.Failure -> {
                    // Code 403200 also moves to COLLECT_ONLY; every failure adds to retryCount,
                    // any other response clears it.
                    if (error.code == 403200) {
                        setState(StatState.COLLECT_ONLY)
                    }
                    retryCount.incrementAndGet()
                }

                else -> {
                    retryCount.set(0)
                }
            }
        }
    }

    /**
     * Connecting resets to PENDING; authentication applies login info only from an API command,
     * then tries every group; LoginSuccess applies login info without sending; logout disables.
     * completionHandler runs for every command, ignored ones too.
     */
    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        when (command) {
            is ConnectingParams -> setState(StatState.PENDING)
            is AuthenticatedInfo -> {
                if (command is AuthenticatedByApiCommand) {
                    applyLoginInfo(command.loginInfo)
                }

                onAuthenticated()
            }

            is LoginEvent.LoginSuccess -> {
                applyLoginInfo(command.connection)
            }

            is LogoutCommand -> setState(StatState.DISABLED)
        }
        completionHandler()
    }

    fun appendStat(stat: BaseStat): Future<Boolean> {
        Logger.verbose("append(stat: $stat) state: $state")

        // The listener sees every stat on the caller's thread, before any filtering.
        statListener?.invoke(stat)

        if (stat is LocalCacheEventStat && !context.useLocalCache()) {
            Logger.verbose("ignoring local cache event stat because useLocalCache is false.")
            return Futures.immediateFuture(false)
        }

        // Gives false when trySubmit returns null.
        return executor.trySubmit {
            appendStatInWorker(stat)
        } ?: Futures.immediateFuture(false)
    }

    fun destroy() {
        Logger.verbose("destroy")
        executor.shutdownNow()
        statCollectors.values.forEach { it.destroy() }
    }
}
