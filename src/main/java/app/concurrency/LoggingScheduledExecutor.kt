/*
 * Wraps a ScheduledExecutorService so that scheduling a Callable is logged and its future is
 * recorded in the base TaskExecutor's futures collection; other ScheduledExecutorService calls are
 * delegated to the wrapped service.
 */
package app.concurrency

import app.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class LoggingScheduledExecutor(private val scheduledExecutorService: ScheduledExecutorService) : TaskExecutor(scheduledExecutorService), ScheduledExecutorService by scheduledExecutorService {
    /**
     * Adds the future while holding the futures lock, so concurrent schedule calls cannot race on
     * the shared collection, then returns it for chaining.
     */
    private fun <T> ScheduledFuture<T>.track(): ScheduledFuture<T> = synchronized(futures) {
        futures.add(this@track)
        this
    }

    override fun <T> schedule(callable: Callable<T>, delay: Long, unit: TimeUnit): ScheduledFuture<T>? {
        Logger.log("submit callable: $callable")
        // If the inherited executorService cannot schedule, nothing is queued and the caller gets
        // null.
        return if (executorService is ScheduledExecutorService) {
            executorService.schedule(callable, delay, unit).track()
        } else {
            null
        }
    }

    companion object factory {
        fun create(threadNamePrefix: String): LoggingScheduledExecutor {
            return LoggingScheduledExecutor(ExecutorFactory.newSingleScheduledExecutor(threadNamePrefix))
        }
    }
}
