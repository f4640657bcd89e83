/*
 * Holds the send data for a single-file message. It carries the UploadableFileInfo that
 * MessageSender fills after an upload. Its FileInfo, or null for a URL-only send, is the extra
 * handed back to the handlers.
 */
package app.message.send

import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.FileInfo
import app.message.SingleFileMessage
import app.message.UploadableFileInfo
import app.config.FileMessageCreateParams
import command.SendableMessageFactory

/**
 * Sends a file that is already available, so the file part is passed as a success.
 */
internal class FileMessageSendData(
    channel: BaseChannel, pendingMessage: SingleFileMessage,
    private val fileInfo: UploadableFileInfo, file: FileInfo?,
    onSendMessageSucceeded: (BaseChannel, BaseMessage, Boolean, Any?) -> Unit,
    onSendMessageFailed: (BaseChannel, BaseMessage, SendbirdException, Any?) -> Unit
) : BaseFileSendData<SingleFileMessage>(
    channel, pendingMessage, Either.Success(file),
    onSendMessageSucceeded, onSendMessageFailed
) {
    /**
     * The command is built right away from params instead of being set after an upload. The sent
     * result goes to onFileMessageSent.
     */
    override fun createItem(params: FileMessageCreateParams): FileSendQueue.QueueItem<SingleFileMessage> {
        // MessageSender calls this only when there is no local file, so the command can come
        // straight from params; for a local file it builds the item itself with a null command.
        return FileSendQueue.QueueItem(
            this,
            params.useFallbackApi,
            SendableMessageFactory.buildFileMessage(this, params),
            this::onFileMessageSent
        )
    }

    /**
     * Returns the same object that MessageSender later gives uploadableFileUrlInfo, so a reader
     * sees the upload result once it is set.
     */
    fun getFileInfo(): UploadableFileInfo = fileInfo
}
