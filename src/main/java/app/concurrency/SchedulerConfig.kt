/*
 * Holds one shared scheduled executor, made by ExecutorFactory under the name "vc", plus a default
 * timeout.
 */
package app.concurrency

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal object SchedulerConfig {
    /**
     * Five minutes is 300000 milliseconds.
     */
    private val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5)
    val executor: ScheduledExecutorService = ExecutorFactory.newSingleScheduledExecutor("vc")

    val defaultTimeoutMillis: Long
        get() {
            return TIMEOUT_MILLIS
        }
}
