/*
 * Pairs an amount with its TimeUnit, for timeouts such as TimeoutLock's.
 */
package app.concurrency

import java.util.concurrent.TimeUnit

/** An amount of time in a unit. */
interface TimeSpan {
    val value: Long
    val unit: TimeUnit
}
