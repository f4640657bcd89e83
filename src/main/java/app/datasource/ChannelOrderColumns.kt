package app.datasource

import groupchannel.ChannelSortOrder
import java.util.concurrent.TimeUnit

// Metadata ordering has no column of its own and falls back to the last message timestamp.
fun columnName(order: ChannelSortOrder): String =
    when (order) {
        ChannelSortOrder.LATEST_LAST_MESSAGE -> "last_message_ts"
        ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> "channel_name"
        ChannelSortOrder.CHRONOLOGICAL -> "created_at"
        ChannelSortOrder.METADATA_VALUE_ALPHABETICAL -> "last_message_ts"
    }

/**
 * Builds an ORDER BY fragment: the column name, a space, then the order's own channelSortOrder
 * text.
 */
fun clause(order: ChannelSortOrder): String = "${columnName(order)} ${order.channelSortOrder}"

/**
 * Three days: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
 */
val RETENTION_MILLIS: Long = TimeUnit.DAYS.toMillis(3L)
