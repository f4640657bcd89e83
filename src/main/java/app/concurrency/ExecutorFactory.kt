/*
 * Builds JDK thread pools whose threads are named by NamedThreadFactory, so a pool's threads read
 * prefix-0, prefix-1 and so on. Cached, fixed, single and single scheduled pools come straight
 * from Executors, while newTaskExecutor hands the prefix to TaskExecutor.create instead. instance
 * returns the object itself.
 */
package app.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ExecutorFactory {
    val instance: ExecutorFactory get() = this
    fun newCachedExecutor(threadNamePrefix: String): ExecutorService =
        Executors.newCachedThreadPool(NamedThreadFactory(prefix = threadNamePrefix))

    fun newTaskExecutor(threadNamePrefix: String): TaskExecutor =
        TaskExecutor.create(threadNamePrefix)

    fun newFixedExecutor(nThreads: Int, threadNamePrefix: String): ExecutorService =
        Executors.newFixedThreadPool(nThreads, NamedThreadFactory(prefix = threadNamePrefix))

    fun newSingleExecutor(threadNamePrefix: String): ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(prefix = threadNamePrefix))

    fun newSingleScheduledExecutor(threadNamePrefix: String): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(prefix = threadNamePrefix))
}
