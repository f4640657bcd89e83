/*
 * Stores realtime stats as a set of JSON strings in a single SharedPreferences entry, plus a
 * last-sent time. Appends reparse the whole set through parseNotificationStat, add the new stat
 * and write the set back. Only stored stats that parse as notification stats survive a later
 * append or filter. Unlike the default store, no count is kept.
 */
package stats

import android.content.Context
import android.content.SharedPreferences
import app.concurrency.TimeUtils
import app.log.Logger
import app.state.JsonConverter

internal class RealtimeStatStore(context: Context) {
    val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Holds serialized stats, not keys. The set is copied before it is returned.
     */
    val statKeys: Set<String>
        get() = preferences
            .getStringSet(PREFERENCE_KEY_STATS, mutableSetOf())
            ?.toMutableSet()
            ?: mutableSetOf()

    fun getStats(): List<RealtimeStat> {
        return statKeys.mapNotNull { key ->
            key.parseNotificationStat()
        }
    }

    /**
     * With nothing stored this reads as the current time.
     */
    val lastSentAt: Long
        get() = preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, TimeUtils.now())

    @Synchronized
    fun replaceStats(stats: List<RealtimeStat>) {
        preferences.edit().run {
            putStringSet(PREFERENCE_KEY_STATS,
                stats.map { JsonConverter.gson.toJson(it) }.toSet()
            )
            apply()
        }
    }

    @Synchronized
    fun appendStat(notificationStat: RealtimeStat) {
        Logger.debug("appendStat(stat: $notificationStat)")

        // Identical JSON collapses in the set, so appending an equal stat twice stores it once.
        val updatedStats = (getStats() + notificationStat)

        preferences.edit().let { editor ->
            editor.putStringSet(
                PREFERENCE_KEY_STATS,
                updatedStats.mapNotNull { JsonConverter.gson.toJson(it) }.toSet()
            )

            editor.apply()
        }
    }
    @Synchronized
    fun clearStats() {
        Logger.debug("clearStats()")

        preferences.edit().run {
            // Only the stat set is removed and the last-sent time is kept, whereas clearAll wipes
            // both.
            remove(PREFERENCE_KEY_STATS)

            apply()
        }
    }

    @Synchronized
    fun updateLastSentAt(timestamp: Long = TimeUtils.now()) {
        Logger.debug("updateLastSentAt()")

        // The stored timestamp only moves forward; an equal or older value is ignored.
        if (preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, 0L) >= timestamp) {
            return
        }

        preferences.edit()
            .putLong(PREFERENCE_KEY_LAST_SENT_AT, timestamp)
            .apply()
    }

    @Synchronized
    fun clearAll() {
        Logger.debug("clearAll()")

        preferences.edit().clear().apply()
    }

    @Synchronized
    fun clearDisallowedStats(allowedStatTypes: Set<StatType>) {
        Logger.debug("clearDisallowedStats(allowedStatTypes: $allowedStatTypes)")

        // Example: if the stored stats are all NOTIFICATION_STATS and the allowed set lacks that
        // type, nothing is kept and an empty set is written.
        getStats().filter {
            allowedStatTypes.contains(it.type)
        }.also { filteredStats ->
            replaceStats(filteredStats)
        }
    }

    companion object {
        private const val PREFERENCE_NAME =
            "com.sendbird.sdk.messaging.realtime_stats_preference"

        private const val PREFERENCE_KEY_STATS = "PREFERENCE_KEY_STATS"
        private const val PREFERENCE_KEY_LAST_SENT_AT = "PREFERENCE_KEY_LAST_SENT_AT"
    }
}
