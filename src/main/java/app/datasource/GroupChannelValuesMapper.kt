/*
 * Copies a GroupChannel's scalar fields into a ContentValues row for the channel table, and can be
 * passed wherever a (GroupChannel) -> Unit function is expected.
 */
package app.datasource

import android.content.ContentValues
import app.groupchannel.GroupChannel
import app.message.BaseMessage
import app.message.send.MessageChunk

/**
 * The caller supplies this ContentValues. Each fill overwrites the same keys, and serialized_data
 * is never written here.
 */
internal class GroupChannelValuesMapper(
    val values: ContentValues
) : (GroupChannel) -> Unit {

    fun fillValues(groupChannel: GroupChannel) {
        values.put("channel_url", groupChannel.url)
        values.put("created_at", groupChannel.createdAt)
        val lastMessage: BaseMessage? = groupChannel.lastMessage
        // Booleans are stored as 1 or 0 to match the INTEGER flag columns and their DEFAULT 0.
        values.put(
            "has_last_message",
            if (lastMessage != null) 1 else 0
        )
        values.put(
            "is_frozen",
            if (groupChannel.isFrozen) 1 else 0
        )
        values.put(
            "is_super",
            if (groupChannel.isSuper) 1 else 0
        )
        values.put(
            "is_broadcast",
            if (groupChannel.isBroadcast) 1 else 0
        )
        values.put(
            "is_exclusive",
            if (groupChannel.isExclusive) 1 else 0
        )
        values.put(
            "is_public",
            if (groupChannel.isPublic) 1 else 0
        )
        values.put(
            "custom_type",
            groupChannel.customType
        )
        values.put(
            "member_count",
            groupChannel.memberCount
        )
        values.put(
            "member_state",
            groupChannel.myMemberState.value
        )
        values.put(
            "channel_name",
            groupChannel.name
        )
        // Without a last message, the creation time takes its place. For example, a channel
        // created at 1000 with no messages stores 1000 and sorts by that value under last-message
        // ordering.
        values.put(
            "last_message_ts",
            lastMessage?.createdAt ?: groupChannel.createdAt
        )

        // A channel with no chunk stores 0, 0 and 0, which reads back as an empty synced range
        // with the previous sync not done.
        val messageChunk: MessageChunk? = groupChannel.messageChunk
        values.put(
            "synced_range_oldest",
            messageChunk?.startTs ?: 0L
        )
        values.put(
            "synced_range_latest",
            messageChunk?.endTs ?: 0L
        )
        values.put(
            "synced_range_prev_done",
            if (messageChunk?.prevSyncDone == true) 1 else 0
        )
    }

    override fun invoke(groupChannel: GroupChannel) {
        fillValues(groupChannel)
    }
}
