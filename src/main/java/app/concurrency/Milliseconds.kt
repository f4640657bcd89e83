package app.concurrency

import java.util.concurrent.TimeUnit

/**
 * Inline wrapper; the internal constructor limits creation to this module.
 */
@JvmInline
value class Milliseconds internal constructor(override val value: Long) : TimeSpan {
    override val unit: TimeUnit get() = TimeUnit.MILLISECONDS
}
