/*
 * Turns a stored JSON string back into a typed stat by reading its type field, then deserializing
 * the whole string with Gson into the matching class. Each of the three parsers accepts only the
 * types its store keeps. Each returns null for any other type, for an unknown or missing type, and
 * for a deserialization error, which is logged. The stores rely on that null to drop entries
 * through mapNotNull.
 */
package stats

import app.concurrency.getStringOrNull
import app.concurrency.parseObjectOrNull
import app.log.Logger
import app.state.JsonConverter

/**
 * Only NOTIFICATION_STATS yields a value. The other listed types are recognised but give null.
 */
internal fun String.parseNotificationStat(): RealtimeStat? {
    return parseObjectOrNull()
        ?.let { jsonObject ->
            var statObject: NotificationStat? = null
            // The string is parsed twice: once into a JSON object to read the type, then again by
            // Gson into the target class.
            StatType.fromValueOrNull(jsonObject.getStringOrNull("type"))
                ?.let { statType ->
                    try {
                        when (statType) {
                            StatType.WS_CONNECT,
                            StatType.API_RESULT,
                            StatType.FEATURE_LOCAL_CACHE_EVENT,
                            StatType.FEATURE_LOCAL_CACHE -> Unit
                            StatType.NOTIFICATION_STATS -> {
                                statObject = JsonConverter.gson.fromJson(
                                    this,
                                    NotificationStat::class.java
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // A Gson failure is logged and leaves statObject null, so the caller gets
                        // null rather than an exception.
                        Logger.error(e)
                    }
                }

            statObject
        }
}

/**
 * Only FEATURE_LOCAL_CACHE entries become records, and any other type returns null.
 */
internal fun String.parseDailyRecordStat(): DailyRecordStat? {
    return parseObjectOrNull()
        ?.let { jsonObject ->
            var statObject: LocalCacheStat? = null
            StatType.fromValueOrNull(jsonObject.getStringOrNull("type"))
                ?.let { statType ->
                    try {
                        when (statType) {
                            StatType.WS_CONNECT,
                            StatType.API_RESULT,
                            StatType.NOTIFICATION_STATS,
                            StatType.FEATURE_LOCAL_CACHE_EVENT -> Unit
                            StatType.FEATURE_LOCAL_CACHE -> {
                                statObject = JsonConverter.gson.fromJson(
                                    this,
                                    LocalCacheStat::class.java
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }

            statObject
        }
}

internal fun String.parseDefaultStat(): DefaultStat? {
    return parseObjectOrNull()
        ?.let { jsonObject ->
            var statObject: DefaultStat? = null
            StatType.fromValueOrNull(jsonObject.getStringOrNull("type"))
                ?.let { statType ->
                    try {
                        // Three types are deserialized here, each into its own class.
                        // NOTIFICATION_STATS and FEATURE_LOCAL_CACHE give null from this parser.
                        when (statType) {
                            StatType.WS_CONNECT -> {
                                statObject = JsonConverter.gson.fromJson(
                                    this,
                                    WebSocketConnectionStat::class.java
                                )
                            }
                            StatType.API_RESULT -> {
                                statObject = JsonConverter.gson.fromJson(
                                    this,
                                    ApiResultStat::class.java
                                )
                            }
                            StatType.NOTIFICATION_STATS,
                            StatType.FEATURE_LOCAL_CACHE -> Unit
                            StatType.FEATURE_LOCAL_CACHE_EVENT -> {
                                statObject = JsonConverter.gson.fromJson(
                                    this,
                                    LocalCacheEventStat::class.java
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }

            statObject
        }
}
