/*
 * Turns one change-log response into updated messages, deleted message ids, the paging flag, the
 * next token and the newest timestamp seen. Updated entries that MessageFactories cannot build
 * come back null and are skipped. The newest timestamp is tracked by a MonotonicLong that starts
 * at 0. Missing fields fall back to empty lists, false for has_more and an empty token.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.MonotonicLong
import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrDefault
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.MessageFactories
import app.sdk.AppContext
import com.google.gson.JsonObject

data class MessageChangeLogsResult(
    val updatedMessages: List<BaseMessage>,
    val deletedMessageIds: List<Long>,
    val hasMore: Boolean,
    val token: String,
    val latestUpdatedTs: Long
) {
    companion object Factory {
        internal fun parse(
            context: AppContext,
            channelManager: ChannelManager,
            channel: BaseChannel,
            jsonObject: JsonObject
        ): MessageChangeLogsResult {
            // Takes every updated message's later of createdAt and updatedAt, plus every
            // deleted_at. For example, an update with createdAt 100 and updatedAt 150 together
            // with a deletion at 120 yields 150. With no entries it stays 0.
            val latestUpdatedTs = MonotonicLong(0)

            val updatedJson = jsonObject.getObjectListOrDefault("updated", emptyList())
            val updatedMessages = mutableListOf<BaseMessage>()

            for (messageJson in updatedJson) {
                val message = MessageFactories.createFromJson(context, channelManager, messageJson, channel.url, channel.channelType)
                message?.let {
                    updatedMessages.add(it)
                }
            }

            updatedMessages.forEach {
                latestUpdatedTs.increaseTo(maxOf(it.createdAt, it.updatedAt))
            }

            val deletedJson = jsonObject.getObjectListOrDefault("deleted", emptyList())

            // Deleted entries are read twice. An entry without deleted_at still yields its id, and
            // an entry without message_id still advances the timestamp.
            for (messageJson in deletedJson) {
                val deletedTs = messageJson.getLongOrNull("deleted_at")
                deletedTs?.let {
                    latestUpdatedTs.increaseTo(it)
                }
            }

            val deletedMessageIds = mutableListOf<Long>()
            for (messageJson in deletedJson) {
                messageJson.getLongOrNull("message_id")?.let {
                    deletedMessageIds.add(it)
                }
            }

            return MessageChangeLogsResult(
                updatedMessages = updatedMessages,
                deletedMessageIds = deletedMessageIds,
                hasMore = jsonObject.getBooleanOrDefault("has_more", false),
                token = jsonObject.getStringOrDefault("next", ""),
                latestUpdatedTs = latestUpdatedTs.value
            )
        }
    }
}
