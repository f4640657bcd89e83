/*
 * Wraps a second count as a TimeSpan; toMillis multiplies by 1000, so Seconds(2) becomes 2000 ms.
 */
package app.concurrency

import java.util.concurrent.TimeUnit

@JvmInline
value class Seconds internal constructor(override val value: Long) : TimeSpan {
    override val unit: TimeUnit get() = TimeUnit.SECONDS

    fun toMillis(): Milliseconds = Milliseconds(value * 1000)

    operator fun plus(other: Seconds): Seconds = Seconds(value + other.value)
}
