/*
 * Wall-clock time, date formatting with a US locale, and random UUID strings for ids.
 */
package app.concurrency

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object TimeUtils {
    fun now(): Long = System.currentTimeMillis()

    fun currentTimeMillis(): Long = now()
}

object DateUtils {
    /**
     * Builds a new formatter on every call, so concurrent callers share no formatter state.
     */
    fun formatDate(timestamp: Long, pattern: String): String? =
        SimpleDateFormat(pattern, Locale.US).format(Date(timestamp))
}

/** Random ids for request ids and handler keys. */
object IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
