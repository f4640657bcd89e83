/*
 * Binds one file message send to the queue. createItem wraps it in a queue item, and when the
 * queue reports the outcome, onFileMessageSent picks the success or the failure handler.
 */
package app.message.send

import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.FileMessage
import app.config.FileMessageCreateParams

/**
 * The data of one file message send: the channel, the pending message, and what is handed back to
 * the success and failure handlers (a file on the Success side, a callback on the Failure side).
 */
internal abstract class BaseFileSendData<T : FileMessage>(
    val channel: BaseChannel,
    val pendingMessage: T,
    private val fileOrCallback: Either<Any?, Any?>,
    private val onSendMessageSucceeded: (BaseChannel, BaseMessage, Boolean, Any?) -> Unit,
    private val onSendMessageFailed: (BaseChannel, BaseMessage, SendbirdException, Any?) -> Unit
) {
    /**
     * Starts with no command; subclasses that can build the command at once override this, as
     * FileMessageSendData does.
     */
    open fun createItem(params: FileMessageCreateParams): FileSendQueue.QueueItem<T> =
        FileSendQueue.QueueItem(this, params.useFallbackApi, null, this::onFileMessageSent)

    /**
     * Success reports the message the server returned, while failure reports the pending message,
     * so the failure handler updates the copy the caller already holds.
     */
    fun onFileMessageSent(result: Either<FileMessage, SendbirdException>, fromFallbackApi: Boolean) {
        // The left value, or the right one when the left is null, goes to either handler
        // unchanged.
        val extra = fileOrCallback.left() ?: fileOrCallback.right()
        when (result) {
            is Either.Success -> onSendMessageSucceeded(channel, result.value, fromFallbackApi, extra)
            is Either.Failure -> onSendMessageFailed(channel, pendingMessage, result.value, extra)
        }
    }
}
