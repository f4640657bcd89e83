/*
 * Builds the column list for channel queries; a new array is created on each call, so a caller may
 * change the one it gets.
 */
package app.broadcast

/**
 * The columns of sendbird_channel_table that [ChannelDaoImpl] reads back; they must match the
 * table that ChatDatabaseHelper creates.
 */
internal object ChannelColumns {
    fun projection(): Array<String> = arrayOf(
        "channel_url", "created_at", "channel_type", "has_last_message", "is_frozen", "is_super",
        "is_broadcast", "is_exclusive", "is_public", "custom_type", "member_count", "member_state",
        "channel_name", "last_message_ts", "synced_range_oldest", "synced_range_latest",
        "synced_range_prev_done", "serialized_data"
    )
}
