/*
 * Wraps a millisecond count as a TimeSpan fixed to MILLISECONDS; describe also shows seconds by
 * dividing by 1000.0.
 */
package app.concurrency

import java.util.concurrent.TimeUnit

@JvmInline
value class Milliseconds internal constructor(override val value: Long) : TimeSpan {
    override val unit: TimeUnit get() = TimeUnit.MILLISECONDS

    companion object {
        /** For logs, e.g. 1500 gives "1500ms (1.5s)". */
        fun describe(ms: Long): String = "${ms}ms (${ms / 1000.0}s)"
    }
}
