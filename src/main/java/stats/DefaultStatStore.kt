/*
 * Stores default stats as a string set of their JSON forms in one SharedPreferences entry, next to
 * a running count and a last-sent time. appendStat reads and parses the whole set, adds the new
 * stat and writes the set back, so each append reparses everything. replaceStats and clearStats
 * rewrite the set and reset the count to match it.
 */
package stats

import android.content.Context
import android.content.SharedPreferences
import app.concurrency.TimeUtils
import app.log.Logger
import app.state.JsonConverter

internal class DefaultStatStore(context: Context) {
    val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Despite the name, the entries are serialized stats. The set is copied before it is returned.
     */
    val statKeys: Set<String>
        get() = preferences
            .getStringSet(PREFERENCE_KEY_STATS, mutableSetOf())
            ?.toMutableSet()
            ?: mutableSetOf()

    /**
     * Entries that fail to parse, or whose type this parser does not accept, are dropped by
     * mapNotNull.
     */
    fun getStats(): List<DefaultStat> {
        return statKeys.mapNotNull { key ->
            key.parseDefaultStat()
        }
    }

    @get:JvmName("storedStats")
    val stats: List<DefaultStat> get() = getStats()

    val statCount: Int
        get() = preferences.getInt(PREFERENCE_KEY_STAT_COUNT, 0)

    /**
     * With nothing stored this reads as the current time.
     */
    val lastSentAt: Long
        get() = preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, TimeUtils.now())

    @Synchronized
    fun replaceStats(stats: List<DefaultStat>) {
        preferences.edit().run {
            putStringSet(PREFERENCE_KEY_STATS, stats.map { JsonConverter.gson.toJson(it) }.toSet())
            putInt(PREFERENCE_KEY_STAT_COUNT, stats.size)
            apply()
        }
    }

    @Synchronized
    fun appendStat(baseStat: DefaultStat) {
        Logger.debug("appendStat(stat: $baseStat)")

        val updatedStats = (getStats() + baseStat)
        // The count is incremented apart from the set. A stat whose JSON equals one already stored
        // collapses in the set, so the count can run ahead of the stored entries.
        val updatedCount = statCount + 1

        preferences.edit().let { editor ->
            editor.putStringSet(
                PREFERENCE_KEY_STATS,
                updatedStats.mapNotNull { JsonConverter.gson.toJson(it) }.toSet()
            )
            editor.putInt(PREFERENCE_KEY_STAT_COUNT, updatedCount)

            editor.apply()
        }
    }
    @Synchronized
    fun clearStats() {
        Logger.debug("clearStats()")

        preferences.edit().run {
            remove(PREFERENCE_KEY_STATS)
            putInt(PREFERENCE_KEY_STAT_COUNT, 0)

            apply()
        }
    }

    @Synchronized
    fun updateLastSentAt(timestamp: Long = TimeUtils.now()) {
        Logger.debug("updateLastSentAt()")

        // Reads with a default of 0, unlike lastSentAt, so the first positive timestamp is stored.
        // Later calls only move the time forward.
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

        // replaceStats also resets the count to the number of stats kept.
        getStats().filter {
            allowedStatTypes.contains(it.type)
        }.also { filteredStats ->
            replaceStats(filteredStats)
        }
    }

    companion object {
        private const val PREFERENCE_NAME =
            "com.sendbird.sdk.messaging.default_stats_preference"

        private const val PREFERENCE_KEY_STATS = "PREFERENCE_KEY_STATS"
        private const val PREFERENCE_KEY_STAT_COUNT = "PREFERENCE_KEY_STAT_COUNT"
        private const val PREFERENCE_KEY_LAST_SENT_AT = "PREFERENCE_KEY_LAST_SENT_AT"
    }
}
