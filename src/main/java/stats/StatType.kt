/*
 * Lists stat kinds, each with its wire string, the config group that selects its collector and
 * config, and an external flag defaulting to false.
 */
package stats

internal enum class StatType(
    val value: String,
    val statConfigType: StatConfigType = StatConfigType.DEFAULT,
    val isExternal: Boolean = false
) {
    /**
     * SerializedName makes Gson use the same string as value.
     */
    @com.google.gson.annotations.SerializedName("api:result")
    API_RESULT("api:result"),
    @com.google.gson.annotations.SerializedName("ws:connect")
    WS_CONNECT("ws:connect"),
    @com.google.gson.annotations.SerializedName("feature:local_cache")
    FEATURE_LOCAL_CACHE("feature:local_cache", StatConfigType.DAILY),
    @com.google.gson.annotations.SerializedName("feature:local_cache_event")
    FEATURE_LOCAL_CACHE_EVENT("feature:local_cache_event"),
    @com.google.gson.annotations.SerializedName("noti:stats")
    NOTIFICATION_STATS("noti:stats", StatConfigType.REALTIME, isExternal = true),
    ;

    companion object {
        /**
         * Matching ignores case, so "WS:CONNECT" gives WS_CONNECT; unknown strings give null, and
         * fromValueOrNull also gives null for null.
         */
        fun fromValue(value: String): StatType? = values().find { it.value.equals(value, ignoreCase = true) }

        fun fromValueOrNull(value: String?): StatType? = value?.let { fromValue(it) }
    }
}
