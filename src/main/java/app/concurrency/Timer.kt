/*
 * Schedules a callback on a single-thread scheduled executor that is created for each run and shut
 * down when the timer is cancelled. start and startRepeating first cancel any earlier schedule, so
 * a timer has at most one pending task. The methods share executor and future under the instance
 * lock. The subclasses only preset delay, period and repeat.
 */
package app.concurrency

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs onComplete on its own named thread after delay ms: once with start(), or every period ms
 * with startRepeating() (at a fixed rate when fixedRate is true, else with a fixed delay).
 */
open class Timer(
    val name: String,
    private val delay: Long,
    private val period: Long = 0,
    private val fixedRate: Boolean = false,
    private val repeat: Boolean = false,
    private val onComplete: (Any?) -> Unit,
) {
    /**
     * Replaced on every schedule; null while the timer is idle.
     */
    private var executor: ScheduledExecutorService? = null
    private var future: ScheduledFuture<*>? = null

    /** Runs once, or repeatedly when the timer was made with repeat. */
    @Synchronized
    fun start() {
        // The one-shot run passes null to onComplete, as the repeating runs do.
        if (repeat) startRepeating() else schedule { it.schedule({ onComplete(null) }, delay, TimeUnit.MILLISECONDS) }
    }

    @Synchronized
    fun startRepeating() {
        schedule {
            if (fixedRate) {
                // At a fixed rate runs are spaced from their start times; with a fixed delay the
                // gap is counted from the end of the previous run.
                it.scheduleAtFixedRate({ onComplete(null) }, delay, period, TimeUnit.MILLISECONDS)
            } else {
                it.scheduleWithFixedDelay({ onComplete(null) }, delay, period, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun schedule(block: (ScheduledExecutorService) -> ScheduledFuture<*>) {
        // Cancelling first ends the previous executor, so restarting a timer never leaves an older
        // thread running.
        cancel(false)
        // A fresh thread per start, named after the timer.
        val service = ExecutorFactory.newSingleScheduledExecutor(name)
        executor = service
        future = block(service)
    }

    /** A task that is already running finishes; resetReference is accepted for the callers' form. */
    @Synchronized
    fun stop(resetReference: Boolean = false) = cancel(false)

    @Synchronized
    fun cancel(mayInterruptIfRunning: Boolean) {
        future?.cancel(mayInterruptIfRunning)
        future = null
        // Ends the thread once no task is pending; a task that is already running, and was not
        // interrupted, still finishes.
        executor?.shutdown()
        executor = null
    }
}

/** A Timer whose task runs once after delay, or every interval ms when repeat is set. */
class RetryJob(tag: String, interval: Long, delay: Long, repeat: Boolean, block: () -> Unit) :
    Timer(tag, delay, interval, repeat = repeat, onComplete = { block() })

/** A Timer that runs block every period ms, from now when startNow is set. */
class SyncJob(name: String, period: Long, startNow: Boolean, block: (Any?) -> Unit, onStop: (() -> Unit)?) :
    Timer(name, if (startNow) 0 else period, period, repeat = true, onComplete = block)

/** A Timer that calls handler once after timeoutMs. */
class TimeoutScheduler(name: String, timeoutMs: Long, handler: TimeoutHandler) :
    Timer(name, timeoutMs, onComplete = { handler.onTimeout(it) }) {
    // The handler always receives null, because Timer calls onComplete with null.
    fun interface TimeoutHandler {
        fun onTimeout(arg: Any?)
    }
}
