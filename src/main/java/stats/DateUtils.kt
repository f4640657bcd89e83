package stats

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object DateUtils {
    /**
     * Formats a timestamp in ms with the pattern, e.g. "yyyyMMdd"; null when the pattern is invalid.
     */
    fun formatDate(timestamp: Long, pattern: String): String? =
        try {
            SimpleDateFormat(pattern, Locale.US).format(Date(timestamp))
        } catch (e: IllegalArgumentException) {
            null
        }
}
