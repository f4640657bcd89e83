package stats

/**
 * Result of an API request; read back from the store by its type.
 */
internal class ApiResultStat : DefaultStat(StatType.API_RESULT)

/**
 * Result of a websocket connection attempt; read back from the store by its type.
 */
internal class WebSocketConnectionStat : DefaultStat(StatType.WS_CONNECT)

/**
 * A notification stat, sent with the realtime config; read back from the store by its type.
 */
internal class NotificationStat : RealtimeStat(StatType.NOTIFICATION_STATS)
