/*
 * Wraps task submission so that a null, shut-down or inactive executor yields null instead of
 * throwing. submitIfEnabled is the single path: every top-level and ExecutorUtils alias ends in
 * it. submitSafely turns that null into a failed future, and schedule repeats the same check for
 * delayed tasks. A TaskExecutor answers through its own isActive, while any other executor counts
 * as active until it is shut down.
 */
package app.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Submits block unless the executor is null, shut down or disabled; null when the task is not
 * taken.
 */
fun <T> submitIfEnabled(executor: ExecutorService?, block: () -> T): Future<T>? {
    // The check and the submit are separate steps, so an executor shut down between them is caught
    // by the rejection handler below.
    if (!ExecutorUtils.isActive(executor)) return null
    return try {
        // An exception thrown by block does not escape here; Future.get reports it wrapped in an
        // ExecutionException.
        executor!!.submit(Callable { block() })
    } catch (e: RejectedExecutionException) {
        null
    }
}

/**
 * The receiver becomes the first JVM parameter, so without this rename the function would have the
 * same JVM signature as the top-level submitIfEnabled.
 */
@JvmName("submitIfEnabledOn")
fun <T> ExecutorService.submitIfEnabled(block: () -> T): Future<T>? = submitIfEnabled(this, block)
fun <T> ExecutorService.trySubmit(block: () -> T): Future<T>? = submitIfEnabled(this, block)
fun <T> submit(executor: ExecutorService?, task: Callable<T>): Future<T> = ExecutorUtils.submitSafely(executor) { task.call() }
fun <T> submitSafely(executor: ExecutorService?, block: () -> T): Future<T> = ExecutorUtils.submitSafely(executor, block)
fun <T> runOn(executor: ExecutorService?, block: () -> T): Future<T>? = submitIfEnabled(executor, block)
fun <T> execute(executor: ExecutorService?, block: () -> T): Future<T>? = submitIfEnabled(executor, block)

/**
 * True for a TaskExecutor only when it reports itself active.
 */
val ExecutorService.isAlive: Boolean get() = ExecutorUtils.isActive(this)

fun ExecutorService.shutdownSafely() = ExecutorUtils.shutdownAndWait(this)

fun shutdown(executor: ExecutorService) = executor.shutdown()

fun shutdownNow(executor: ExecutorService) {
    executor.shutdownNow()
}

object ExecutorUtils {
    private const val SHUTDOWN_WAIT_SECONDS = 1L

    fun isActive(executor: ExecutorService?): Boolean = when (executor) {
        null -> false
        is TaskExecutor -> executor.isActive()
        else -> !executor.isShutdown
    }

    fun isEnabled(executor: ExecutorService?): Boolean = isActive(executor)

    fun <T> submit(executor: ExecutorService?, block: () -> T): Future<T>? = submitIfEnabled(executor, block)
    fun <T> trySubmit(executor: ExecutorService?, task: Callable<T>): Future<T>? = submitIfEnabled(executor) { task.call() }
    fun <T> submitOrNull(executor: ExecutorService?, block: () -> T): Future<T>? = submitIfEnabled(executor, block)
    fun <T> execute(executor: ExecutorService?, block: () -> T): Future<T>? = submitIfEnabled(executor, block)

    /** Never null: a task that cannot be taken gives a future that fails with the rejection. */
    fun <T> submitSafely(executor: ExecutorService?, block: () -> T): Future<T> =
        submitIfEnabled(executor, block)
            ?: CompletableFuture<T>().apply { completeExceptionally(RejectedExecutionException("executor is not active")) }

    /** Runs block once on a new single-thread executor named threadName, which then shuts down. */
    fun runOnExecutor(factory: ExecutorFactory, threadName: String, block: () -> Unit): Future<Unit>? {
        val executor = factory.newSingleExecutor(threadName)
        // shutdown still lets the accepted task run, so block runs once and the thread then ends;
        // when the submit is refused, the executor is shut down all the same.
        return submitIfEnabled(executor, block).also { executor.shutdown() }
    }

    fun submit(factory: ExecutorFactory, threadName: String, block: () -> Unit): Future<Unit>? =
        runOnExecutor(factory, threadName, block)

    fun schedule(executor: ScheduledExecutorService, block: () -> Unit, delay: Long, unit: TimeUnit): ScheduledFuture<*>? {
        if (!isActive(executor)) return null
        return try {
            executor.schedule(Runnable { block() }, delay, unit)
        } catch (e: RejectedExecutionException) {
            null
        }
    }

    /** Lets the queued tasks finish, waiting a short while for them. */
    fun shutdownAndWait(executor: ExecutorService) {
        executor.shutdown()
        try {
            // Returns when the tasks end or after one second, whichever comes first; tasks still
            // running keep running, and the result is not checked.
            executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching the exception cleared, so the caller can
            // still see it.
            Thread.currentThread().interrupt()
        }
    }
}
