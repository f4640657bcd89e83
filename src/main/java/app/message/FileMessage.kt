/*
 * Shared base for file-carrying messages that adds nothing of its own. One constructor builds a
 * message from JSON. The other builds a local message from a given request id, creation time,
 * message id and sending state, optionally from an existing message.
 */
package app.message

import app.broadcast.ChannelManager
import app.groupchannel.BaseChannel
import app.sdk.AppContext
import com.google.gson.JsonObject

/**
 * A message that carries files: a single file (SingleFileMessage) or several (MultipleFilesMessage).
 */
abstract class FileMessage : BaseMessage {
    internal constructor(context: AppContext, channelManager: ChannelManager, obj: JsonObject) : super(context, channelManager, obj)

    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        channel: BaseChannel,
        requestId: String,
        createdAt: Long,
        messageId: Long,
        messageState: SendingStatus,
        fromMessage: BaseMessage? = null
    ) : super(context, channelManager, channel, requestId, createdAt, messageId, messageState, fromMessage)
}
