/*
 * Turns send parameters, or an existing message being sent again elsewhere, into
 * FileMessageCreateCommand or UserMessageCreateCommand objects, taking the req_id from the pending
 * message so the command and the local pending copy share one id. It also sends file and user
 * message requests through the context's request queue, blocking on the result. User message
 * commands built from params can carry a fallback CommandFactory that, when run, sends the same
 * params through that queue and returns the resulting MessageCommand.
 */
package command

import app.concurrency.Response
import app.concurrency.toJsonArray
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.message.SingleFileMessage
import app.message.UserMessage
import app.message.request.FileMessageRequest
import app.message.request.UserMessageRequest
import app.message.send.FileMessageSendData
import app.message.send.MultipleFilesMessageSender
import app.sdk.AppContext
import app.message.UploadableFileUrlInfo
import app.config.FileMessageCreateParams
import app.config.MultipleFilesMessageCreateParams
import app.config.UserMessageCreateParams

internal object SendableMessageFactory {
    fun buildFileMessage(
        fileMessageSendData: FileMessageSendData,
        params: FileMessageCreateParams
    ): FileMessageCreateCommand?  {
        val fileUploadInfo = fileMessageSendData.getFileInfo()
        val uploadableFileUrlInfo = fileUploadInfo.uploadableFileUrlInfo
        // The upload result's URL wins over params.fileUrl; with neither, the method returns null
        // and no command is built.
        val fileUrl = uploadableFileUrlInfo?.fileUrl ?: params.fileUrl
        if (fileUrl != null) {
            val channel = fileMessageSendData.channel
            val uploadingFileMessage = fileMessageSendData.pendingMessage
            // When the upload produced no UploadableFileUrlInfo, one is made here from the params
            // URL and the pending message's auth flag, size, name and MIME type, with no
            // thumbnails.
            return FileMessageCreateCommand(
                requestId = uploadingFileMessage.requestId,
                parentMessageId = params.parentMessageId,
                channelUrl = channel.url,
                data = params.data,
                customType = params.customType,
                mentionType = params.mentionType,
                mentionedUserIds = params.mentionedUserIds,
                pushOption = params.pushNotificationDeliveryOption,
                metaArrays = params.metaArrays,
                appleCriticalAlertOptions = params.appleCriticalAlertOptions,
                replyToChannel = params.replyToChannel,
                pinMessage = params.isPinnedMessage,
                defaultFileSize = uploadingFileMessage.getFileSize(),
                uploadableFileUrlInfoList = listOf(
                    fileUploadInfo.uploadableFileUrlInfo ?: UploadableFileUrlInfo(
                        fileUrl = fileUrl,
                        thumbnails = null,
                        requireAuth = uploadingFileMessage.isRequireAuth(),
                        fileSize = uploadingFileMessage.getFileSize(),
                        fileName = uploadingFileMessage.getFileName(),
                        mimeType = uploadingFileMessage.getMimeType()
                    )
                )
            )
        } else {
            return null
        }
    }

    /**
     * Builds a send command that posts an existing file message again, with the pending copy
     * supplying the req_id and the given channel supplying the destination URL.
     */
    fun buildPendingFileMessage(
        channel: BaseChannel,
        pendingMessage: SingleFileMessage,
        originalMessage: SingleFileMessage
    ): FileMessageCreateCommand {
        // Prefers the original message's own uploadable info; otherwise rebuilds it from its URL,
        // auth flag, size and thumbnails converted to a JSON array, leaving name and MIME type to
        // the constructor defaults.
        val uploadableFileUrlInfo = originalMessage.toUploadableFileUrlInfo() ?: UploadableFileUrlInfo(
            fileUrl = originalMessage.getFileUrl(),
            thumbnails = originalMessage.getThumbnails().map { it.toJson() }.toJsonArray(),
            requireAuth = originalMessage.isRequireAuth(),
            fileSize = originalMessage.getFileSize(),
        )

        // Content is copied from the original message. parentMessageId is 0, pushOption is null and
        // pinMessage is false, so those are never carried over.
        return FileMessageCreateCommand(
            requestId = pendingMessage.requestId,
            parentMessageId = 0L,
            channelUrl = channel.url,
            data = originalMessage.data,
            customType = originalMessage.customType,
            mentionType = originalMessage.mentionType,
            mentionedUserIds = originalMessage.mentionedUserIds,
            pushOption = null,
            metaArrays = originalMessage.metaArrays,
            appleCriticalAlertOptions = originalMessage.appleCriticalAlertOptions,
            replyToChannel = originalMessage.isReplyToChannel,
            pinMessage = false,
            defaultFileSize = originalMessage.getFileSize(),
            uploadableFileUrlInfoList = listOf(uploadableFileUrlInfo)
        )
    }

    /**
     * Builds one command carrying several files. Only entries whose upload produced an
     * UploadableFileUrlInfo are kept, in order; defaultFileSize is the first kept entry's size,
     * and first() throws NoSuchElementException if none were kept.
     */
    fun buildMultipleFilesMessage(
        multipleFilesMessageSendData: MultipleFilesMessageSender,
        params: MultipleFilesMessageCreateParams
    ): FileMessageCreateCommand {
        val channel = multipleFilesMessageSendData.channel
        val multipleFilesMessage = multipleFilesMessageSendData.pendingMessage
        val uploadableFileUrlInfo =
            params.uploadableFileInfoList.mapNotNull { it.uploadableFileUrlInfo }
        // parentMessageId comes from the pending message here, not from params as in the single
        // file path.
        return FileMessageCreateCommand(
            requestId = multipleFilesMessage.requestId,
            parentMessageId = multipleFilesMessage.parentMessageId,
            channelUrl = channel.url,
            data = params.data,
            customType = params.customType,
            mentionType = params.mentionType,
            mentionedUserIds = params.mentionedUserIds,
            pushOption = params.pushNotificationDeliveryOption,
            metaArrays = params.metaArrays,
            appleCriticalAlertOptions = params.appleCriticalAlertOptions,
            replyToChannel = params.replyToChannel,
            pinMessage = params.isPinnedMessage,
            defaultFileSize = uploadableFileUrlInfo.first().fileSize,
            uploadableFileUrlInfoList = uploadableFileUrlInfo
        )
    }

    /**
     * Builds the MESG command from create params; silent is always false.
     */
    fun buildUserMessage(
        context: AppContext,
        channel: BaseChannel,
        pendingMessage: UserMessage,
        params: UserMessageCreateParams
    ): UserMessageCreateCommand {
        var sendUserMessageFallback: CommandFactory? = null
        // The fallback is attached only when useFallbackApi is set; the lambda captures all four
        // arguments and runs sendUserMessageFallback only when invoked.
        if (params.useFallbackApi) {
            sendUserMessageFallback = CommandFactory {
                sendUserMessageFallback(
                    context, channel, pendingMessage, params
                )
            }
        }
        // The pending message's requestId is the command's req_id, and the fallback passes the
        // same id to the queue, so both paths share one id.
        return UserMessageCreateCommand(
            requestId = pendingMessage.requestId,
            parentMessageId = params.parentMessageId,
            channelUrl = channel.url,
            message = params.message,
            data = params.data,
            customType = params.customType,
            mentionType = params.mentionType,
            mentionedMessageTemplate = params.mentionedMessageTemplate,
            mentionedIds = params.mentionedUserIds,
            pushOption = params.pushNotificationDeliveryOption,
            metaArrays = params.metaArrays,
            targetLangs = params.translationTargetLanguages,
            silent = false,
            criticalAlertOptions = params.appleCriticalAlertOptions,
            pollId = params.pollId,
            replyToChannel = params.replyToChannel,
            pinMessage = params.isPinnedMessage,
            fallback = sendUserMessageFallback
        )
    }

    /**
     * Builds a command that sends an existing user message again into targetChannel, copying its
     * content but resetting thread, push, reply-to-channel and pin options and attaching no
     * fallback.
     */
    fun buildReplacementUserMessage(
        targetChannel: BaseChannel,
        pendingMessage: UserMessage,
        originalMessage: UserMessage
    ): UserMessageCreateCommand {
        // Translation targets are the original's translation keys, or null when it has none; for
        // example, translations for "ko" and "es" give ["ko", "es"] in the map's key order. pollId
        // is null when the original has no poll.
        return UserMessageCreateCommand(
            requestId = pendingMessage.requestId,
            parentMessageId = 0L,
            channelUrl = targetChannel.url,
            message = originalMessage.message,
            data = originalMessage.data,
            customType = originalMessage.customType,
            mentionType = originalMessage.mentionType,
            mentionedMessageTemplate = originalMessage.mentionedMessageTemplate,
            mentionedIds = originalMessage.mentionedUserIds,
            pushOption = null,
            metaArrays = originalMessage.metaArrays,
            targetLangs = if (originalMessage.getTranslations().isEmpty()) null else originalMessage.getTranslations().keys.toList(),
            silent = false,
            criticalAlertOptions = originalMessage.appleCriticalAlertOptions,
            pollId = originalMessage.poll?.id,
            replyToChannel = false,
            pinMessage = false
        )
    }

    /**
     * Adapter with the ReceiveCommand return type that the fallback factory calls; it forwards to
     * sendUserMessageRequest.
     */
    @Throws(SendbirdException::class)
    private fun sendUserMessageFallback(
        context: AppContext,
        channel: BaseChannel,
        pendingMessage: UserMessage,
        params: UserMessageCreateParams
    ): ReceiveCommand {
        return sendUserMessageRequest(context, channel, pendingMessage, params)
    }

    /**
     * Sends a file message request through the request queue under the request's own requestId and
     * blocks until the response arrives.
     */
    @Throws(SendbirdException::class)
    fun sendRequest(
        context: AppContext,
        request: FileMessageRequest
    ): FileCommand {
        // Any exception from send or from waiting on get is wrapped in SendbirdException.
        val response = try {
            val requestQueue = context.requestQueue
            val requestId = request.requestId
            requestQueue.send(request, requestId).get()
        } catch (e: Exception) {
            throw SendbirdException(e)
        }
        // Success wraps the string form of the response value in a FileCommand, passing true; a
        // Failure's error is rethrown as is, outside the try, so it is not wrapped again.
        return when (response) {
            is Response.Success -> {
                FileCommand(response.value.toString(), true)
            }

            is Response.Failure -> {
                throw response.error
            }
        }
    }

    @Throws(SendbirdException::class)
    private fun sendUserMessageRequest(
        context: AppContext,
        channel: BaseChannel,
        pendingMessage: UserMessage,
        params: UserMessageCreateParams
    ): MessageCommand {
        // Blocks and wraps exceptions the same way as sendRequest. Both the request and its queue
        // id use the pending message's requestId.
        val response = try {
            // The request carries the channel's isOpenChannel flag, its URL and the current user
            // from the context along with the params.
            context.requestQueue.send(
                request = UserMessageRequest(
                    channel.isOpenChannel(),
                    channel.url,
                    pendingMessage.requestId,
                    params,
                    context.currentUser
                ),
                requestId = pendingMessage.requestId
            ).get()
        } catch (e: Exception) {
            throw SendbirdException(e)
        }
        // As in sendRequest, success becomes a MessageCommand built from the value's string, and
        // failure rethrows its error unwrapped.
        return when (response) {
            is Response.Success -> {
                MessageCommand(response.value.toString(), true)
            }

            is Response.Failure -> {
                throw response.error
            }
        }
    }
}
