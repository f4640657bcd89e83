/*
 * Adapts a pending multiple-files message for the file send queue. The callback goes to the base
 * class as the Failure side of fileOrCallback together with the success and failure handlers, and
 * buildSendRequest wraps this sender in a queue item.
 */
package app.message.send

import app.callbacks.MultipleFilesMessageCallback
import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.MultipleFilesMessage
import app.config.MultipleFilesMessageCreateParams

internal class MultipleFilesMessageSender(
    channel: BaseChannel,
    pendingMessage: MultipleFilesMessage,
    callback: MultipleFilesMessageCallback?,
    onSendMessageSucceeded: (channel: BaseChannel, message: BaseMessage, shouldBroadcast: Boolean, callback: Any?) -> Unit,
    onSendMessageFailed: (channel: BaseChannel, message: BaseMessage, exception: SendbirdException, callback: Any?) -> Unit
) : BaseFileSendData<MultipleFilesMessage>(
    channel = channel,
    pendingMessage = pendingMessage,
    fileOrCallback = Either.Failure(callback),
    onSendMessageSucceeded = onSendMessageSucceeded,
    onSendMessageFailed = onSendMessageFailed
) {

    /**
     * The item's handler is this sender's onFileMessageSent, so the queue reports the send result
     * back here. Only useFallbackApi is read from params, and the third argument is passed as
     * null.
     */
    fun buildSendRequest(params: MultipleFilesMessageCreateParams): FileSendQueue.QueueItem<MultipleFilesMessage> {
        return FileSendQueue.QueueItem<MultipleFilesMessage>(
            sendFileMessageData = this,
            useFallbackApi = params.useFallbackApi,
            null,
            handler = this::onFileMessageSent
        )
    }
}
