package app.broadcast

import app.datasource.UpsertResult
import app.groupchannel.BaseChannel
import app.message.BaseMessage

/**
 * An abstracted interface for a handler which receives channel and message callbacks.
 */
internal interface ChannelEventHandler {
    fun onMessageReceived(channel: BaseChannel, message: BaseMessage)
    fun onChannelChanged(channel: BaseChannel)
    fun onMessageCanceled(message: BaseMessage)
    /**
     * An upsert arrives as one UpsertResult, not as a channel and message.
     */
    fun onMessageUpserted(result: UpsertResult)
    fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {}
}
