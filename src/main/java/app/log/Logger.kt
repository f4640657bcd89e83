/*
 * Sends every SDK log call through one filter and writer: the many alias methods all reach write,
 * which drops a message before building it when its level is below Logger.level. Kept messages go
 * to android.util.Log under the SDK tag, with the category name added when one is given. LogLevel
 * supplies both the order used for filtering and the Android priority used for output.
 * Logger.level is the one shared setting, and any thread may change it.
 */
package app.log

import android.util.Log

/**
 * Levels from the most to the least verbose. A message is written when its level is at or above
 * [Logger.level]; NONE turns logging off.
 */
enum class LogLevel(val priority: Int) {
    /**
     * DEV is written at Android's VERBOSE priority but is filtered as its own level, one step
     * above VERBOSE.
     */
    VERBOSE(Log.VERBOSE),
    DEV(Log.VERBOSE),
    INTERNAL(Log.DEBUG),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    /**
     * Setting Logger.level to NONE stops all output, since every other level orders below it; a
     * call made at NONE itself is never written.
     */
    NONE(Log.ASSERT);
}

/**
 * Areas of the SDK whose messages go under their own tag.
 */
enum class LogCategory {
    DB,
    MESSAGE_SYNC,
    CHANNEL_SYNC,
    CONNECTION,
    PINGER,
    AUTO_RESENDER;

    /** The message is built only when INFO is enabled. */
    fun info(message: () -> String) = Logger.write(LogLevel.INFO, this, message)

    /** The message is built only when DEBUG is enabled. */
    fun debug(message: () -> String) = Logger.write(LogLevel.DEBUG, this, message)
}

/**
 * The one logger of the SDK. It writes through android.util.Log; the short names (d, i, w, e, v)
 * are the same levels as the long ones.
 */
object Logger {
    private const val TAG = "ChatSdk"

    /**
     * Volatile, so a level set on one thread is seen by logging threads; the default WARN drops
     * VERBOSE through INFO.
     */
    @JvmStatic
    @Volatile
    var level: LogLevel = LogLevel.WARN

    val instance: Logger get() = this

    internal fun write(level: LogLevel, category: LogCategory?, message: () -> Any?) {
        // Enum order decides, not priority: with level WARN, a DEBUG call (ordinal 3, below 5)
        // returns here before its lambda runs.
        if (level == LogLevel.NONE || level < this.level) return
        // A Throwable is written as its full stack trace; any other value goes through toString,
        // so null prints as "null".
        val text = when (val m = message()) {
            is Throwable -> Log.getStackTraceString(m)
            else -> m.toString()
        }
        Log.println(level.priority, if (category == null) TAG else "$TAG-${category.name}", text)
    }

    /**
     * With no arguments the message is used as is, so a lone % in it never reaches String.format.
     */
    private fun format(message: String, args: Array<out Any?>): String =
        if (args.isEmpty()) message else String.format(message, *args)

    fun verbose(message: String) = write(LogLevel.VERBOSE, null) { message }
    fun verbose(category: LogCategory, message: String) = write(LogLevel.VERBOSE, category) { message }
    fun v(message: Any?) = write(LogLevel.VERBOSE, null) { message }
    fun trace(category: LogCategory, message: String) = write(LogLevel.VERBOSE, category) { message }

    fun dev(message: String) = write(LogLevel.DEV, null) { message }
    fun dev(category: LogCategory, message: String) = write(LogLevel.DEV, category) { message }

    fun log(message: String) = write(LogLevel.INTERNAL, null) { message }
    fun log(category: LogCategory, message: String) = write(LogLevel.INTERNAL, category) { message }

    /** Writes each message at its own level, e.g. a short one for DEBUG and details for DEV. */
    fun log(category: LogCategory, vararg messages: Pair<LogLevel, String>) {
        messages.forEach { (level, message) -> write(level, category) { message } }
    }

    fun debug(message: String) = write(LogLevel.DEBUG, null) { message }
    fun debug(category: LogCategory, message: String) = write(LogLevel.DEBUG, category) { message }
    fun d(message: String) = debug(message)
    fun logd(message: String) = debug(message)
    fun print(message: String) = debug(message)

    fun info(message: String, vararg args: Any?) = write(LogLevel.INFO, null) { format(message, args) }
    fun info(category: LogCategory, message: String) = write(LogLevel.INFO, category) { message }
    fun i(message: String, vararg args: Any?) = info(message, *args)

    fun warning(message: String?) = write(LogLevel.WARN, null) { message }
    fun warn(message: String) = warning(message)
    fun warn(t: Throwable) = write(LogLevel.WARN, null) { t }
    fun warnException(t: Throwable) = warn(t)
    fun w(message: String?, vararg args: Any?) = write(LogLevel.WARN, null) { format(message.toString(), args) }
    fun wf(message: String) = warning(message)

    fun error(message: String?) = write(LogLevel.ERROR, null) { message }
    fun error(category: LogCategory, message: String) = write(LogLevel.ERROR, category) { message }
    fun error(t: Throwable) = write(LogLevel.ERROR, null) { t }
    fun e(t: Throwable) = error(t)
    fun logError(t: Throwable) = error(t)
    fun errorLog(message: String) = error(message)

    fun stackTraceOf(t: Throwable): String = Log.getStackTraceString(t)
    fun stackTrace(t: Throwable): String = stackTraceOf(t)
}

/** Debug log with printf-style arguments. */
fun debug(message: String, vararg args: Any?) = Logger.debug(if (args.isEmpty()) message else String.format(message, *args))
