/*
 * Keeps one JSON daily record per key in its own SharedPreferences file and merges each new stat
 * into the record already stored under that key. A key counts as pending only once it no longer
 * contains today's date. Sent records are overwritten with a deleted marker rather than removed,
 * so later saves cannot recreate them. clearDisallowedStats or clear removes them for good, and a
 * separate long holds the last send time.
 */
package stats

import android.content.Context
import android.content.SharedPreferences
import app.concurrency.DateUtils
import app.concurrency.TimeUtils
import app.log.Logger
import app.state.JsonConverter

internal class DailyRecordStore(context: Context) {
    val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    // Records whose key contains today's date are skipped.
    val pendingStats: List<DailyRecordStat>
        get() {
            // Today's date is formatted once per key, and if formatting yields null no key passes,
            // so the list is empty. Values that fail to parse, deleted markers included, are
            // dropped.
            return preferences.all.keys.filter { key ->
                (key != PREFERENCE_KEY_LAST_SENT_AT) &&
                    DateUtils.formatDate(TimeUtils.now(), "yyyyMMdd")
                        ?.let { today -> !key.contains(today) } == true
            }
                .mapNotNull { key ->
                    preferences.getString(key, null)?.parseDailyRecordStat()
                }
        }

    /**
     * Counts keys without parsing them, so deleted markers and unreadable values are included and
     * the count can exceed pendingStats.size.
     */
    val pendingCount: Int
        get() = preferences.all.keys.count { key ->
            (key != PREFERENCE_KEY_LAST_SENT_AT) &&
                DateUtils.formatDate(TimeUtils.now(), "yyyyMMdd")
                    ?.let { today -> !key.contains(today) } == true
        }

    val lastSentAt: Long
        get() = preferences.getLong(PREFERENCE_KEY_LAST_SENT_AT, 0L)

    fun countPending(): Int = pendingCount

    @Synchronized
    fun updateLastSentAt(timestamp: Long = TimeUtils.now()) {
        Logger.debug("DailyStats updateLastSentAt()")

        if (lastSentAt >= timestamp) {
            return
        }

        preferences.edit().putLong(PREFERENCE_KEY_LAST_SENT_AT, timestamp).apply()
    }

    @Synchronized
    fun saveStat(newStat: DailyRecordStat) {
        // Example: a stored record for the key is parsed and update(newStat) merges into it. With
        // nothing stored, or with an unparseable value, newStat is saved as it is.
        val finalStat = preferences.getString(newStat.key, null)
            .let { storedJson ->
                if (storedJson != PREFERENCE_VALUE_DELETED) {
                    storedJson?.parseDailyRecordStat()
                        ?.update(newStat)
                        ?: newStat
                } else {
                    // Returns from saveStat itself, so a key marked deleted is never written
                    // again.
                    return
                }
            }
            .let { JsonConverter.gson.toJson(it) }
        preferences.edit()
            .putString(newStat.key, finalStat)
            .apply()
    }

    @Synchronized
    fun markDeleted(stats: List<BaseStat>) {
        stats.filterIsInstance<DailyRecordStat>()
            .map { it.key }
            .toSet()
            .let {
                preferences.edit().apply {
                    it.forEach { key ->
                        putString(key, PREFERENCE_VALUE_DELETED)
                    }
                }.apply()
            }
    }

    @Synchronized
    fun clear() = preferences.edit().clear().apply()

    @Synchronized
    fun clearDisallowedStats(allowedStatTypes: Set<StatType>) {
        Logger.debug("clearDisallowedStats(allowedStatTypes: $allowedStatTypes)")

        // Keeps the timestamp entry and every value that parses as a daily record of an allowed
        // type. Everything else, deleted markers included, is removed in one edit.
        preferences.all
            .filter { (key, value) ->
                (key != PREFERENCE_KEY_LAST_SENT_AT)
                    && ((value as? String)
                        ?.parseDailyRecordStat()
                        ?.type?.run { allowedStatTypes.contains(this) } != true)
            }
            .let { filteredStats ->
                preferences.edit().apply {
                    filteredStats.forEach {
                        remove(it.key)
                    }
                }.apply()
            }
    }

    companion object {
        private const val PREFERENCE_NAME =
            "com.sendbird.sdk.messaging.daily_record_stats_preference"

        private const val PREFERENCE_KEY_LAST_SENT_AT = "PREFERENCE_KEY_LAST_SENT_AT"

        private const val PREFERENCE_VALUE_DELETED = "deleted"
    }
}
