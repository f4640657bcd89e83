/*
 * Wraps an ExecutorService and remembers the futures of tasks passed to submit, so they can be
 * counted and cancelled as a group. Every other ExecutorService call goes straight to the wrapped
 * service and is not tracked, including execute, invokeAll and submit with a result value.
 * submitTask adds an active check and turns a rejection into null. shutdown(force) cancels the
 * tracked futures before stopping the service.
 */
package app.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

/**
 * An executor that keeps the futures of the tasks submitted through it, so they can be counted
 * and cancelled together. Once disabled or shut down it takes no new task.
 */
open class TaskExecutor(protected val executorService: ExecutorService) : ExecutorService by executorService {
    /**
     * Guarded by its own monitor; finished futures are pruned on each add, so the list holds only
     * tasks that were not done at that time.
     */
    protected val futures: MutableList<Future<*>> = mutableListOf()

    /**
     * Volatile so that a flag set on one thread is seen at once by submitTask on another.
     */
    @Volatile
    private var disabled = false

    private fun <F : Future<*>> track(future: F): F = synchronized(futures) {
        futures.removeAll { it.isDone }
        futures.add(future)
        future
    }

    /**
     * Wrapping the call in track is what makes cancelAll and queuedCount see the task.
     */
    override fun <T> submit(task: Callable<T>): Future<T> = track(executorService.submit(task))

    override fun submit(task: Runnable): Future<*> = track(executorService.submit(task))

    /** Null when the executor is not active or rejects the task. */
    fun <T> submitTask(block: () -> T): Future<T>? =
        if (!isActive()) null else try {
            // A shutdown that happens after the isActive check is still caught below, because the
            // wrapped service then rejects the task.
            submit(Callable { block() })
        } catch (e: RejectedExecutionException) {
            null
        }

    fun isActive(): Boolean = !disabled && !executorService.isShutdown

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
    }

    /**
     * Running tasks count as well as waiting ones, since both are not done.
     */
    fun queuedCount(): Int = synchronized(futures) { futures.count { !it.isDone } }

    /**
     * Cleared after cancelling, so a later cancelAll does not touch these futures again.
     */
    fun cancelAll(mayInterruptIfRunning: Boolean) {
        synchronized(futures) {
            futures.forEach { it.cancel(mayInterruptIfRunning) }
            futures.clear()
        }
    }

    /** With force, the running tasks are interrupted and the queued ones dropped. */
    fun shutdown(force: Boolean) {
        if (force) {
            // Tracked futures are cancelled first so their holders see them as cancelled, then
            // shutdownNow interrupts workers and drops whatever is still queued.
            cancelAll(true)
            executorService.shutdownNow()
        } else {
            executorService.shutdown()
        }
    }

    companion object {
        /**
         * A TaskExecutor around a new single executor from ExecutorFactory, named by the prefix.
         */
        fun create(threadNamePrefix: String): TaskExecutor =
            TaskExecutor(ExecutorFactory.newSingleExecutor(threadNamePrefix))

        fun newSingleThreadScheduler(threadNamePrefix: String): TaskExecutor =
            LoggingScheduledExecutor.create(threadNamePrefix)
    }
}
