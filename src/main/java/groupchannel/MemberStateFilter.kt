/*
 * Holds the member_state_filter wire strings. fromValue compares against these values, so the
 * entry name "JOINED" does not match but "Joined_Only" does.
 */
package groupchannel

/**
 * Which channels by the current user's membership a channel query returns ("member_state_filter").
 */
enum class MemberStateFilter(val value: String) {
    ALL("all"),
    JOINED("joined_only"),
    INVITED("invited_only"),
    INVITED_BY_FRIEND("invited_by_friend"),
    INVITED_BY_NON_FRIEND("invited_by_non_friend");

    companion object {
        /** Case-insensitive; null or unknown values give ALL. */
        fun fromValue(value: String?): MemberStateFilter = entries.find { it.value.equals(value, true) } ?: ALL
    }
}
