package stats

/**
 * statConfigType selects the repository and config the stat is batched under, and defaults to
 * DEFAULT.
 */
internal enum class StatType(
    val value: String,
    val statConfigType: StatConfigType = StatConfigType.DEFAULT,
    val isExternal: Boolean = false
) {
    @na.c_2("api:result")
    API_RESULT("api:result"),
    @na.c_2("ws:connect")
    WS_CONNECT("ws:connect"),
    @na.c_2("feature:local_cache")
    FEATURE_LOCAL_CACHE("feature:local_cache", StatConfigType.DAILY),
    @na.c_2("feature:local_cache_event")
    FEATURE_LOCAL_CACHE_EVENT("feature:local_cache_event"),
    @na.c_2("noti:stats")
    NOTIFICATION_STATS("noti:stats", StatConfigType.REALTIME, isExternal = true),
    ;

    companion object {
        /**
         * Matches case-insensitively, so "API:RESULT" gives API_RESULT, while an unknown value
         * gives null.
         */
        fun fromValue(value: String): StatType? = values().find { it.value.equals(value, ignoreCase = true) }
    }
}
