package command

import app.concurrency.Response
import app.concurrency.toJsonArray
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.message.FileMessage2
import app.message.UserMessage
import app.message.request.FileMessageRequest
import app.message.request.UserMessageRequest
import app.message.send.FileMessageSendCommand
import app.message.send.MultipleFilesMessageSender
import app.sdk.AppContext
import com.sendbird.android.internal.message.UploadableFileUrlInfo
import com.sendbird.android.params.FileMessageCreateParams
import com.sendbird.android.params.MultipleFilesMessageCreateParams
import com.sendbird.android.params.UserMessageCreateParams

/**
 * Builds file upload payloads and user message send commands, either from create params or by
 * copying an existing message.
 */
internal object SendableMessageFactory {
    fun buildFileMessage(
        fileMessageSendData: FileMessageSendCommand,
        params: FileMessageCreateParams
    ): FileUploadMessage?  {
        val fileUploadInfo = fileMessageSendData.fileInfo
        val uploadableFileUrlInfo = fileUploadInfo.uploadableFileUrlInfo
        // An already uploaded URL takes priority over the URL in the params. With neither, there
        // is nothing to send yet, so the function returns null.
        val fileUrl = uploadableFileUrlInfo?.fileUrl ?: params.fileUrl
        if (fileUrl != null) {
            val channel = fileMessageSendData.channel
            val uploadingFileMessage = fileMessageSendData.message
            // The thumbnails list always holds exactly one entry. It is the uploaded info when
            // present, otherwise one built from fileUrl and the pending message's file fields.
            val fileUploadMessage = FileUploadMessage(
                message = uploadingFileMessage.text,
                createdAt = uploadingFileMessage.createdAt,
                channelUrl = channel.url,
                data = params.data,
                customType = params.customType,
                mentionType = params.mentionType,
                mentionedIds = params.mentionedUserIds,
                pushOption = params.pushNotificationDeliveryOption,
                metaArrays = params.metaArrays,
                criticalAlertOptions = params.appleCriticalAlertOptions,
                replyToChannel = params.replyToChannel,
                pinMessage = params.isPinnedMessage,
                fileSize = uploadingFileMessage.fileSize,
                thumbnails = listOf(
                    fileUploadInfo.uploadableFileUrlInfo ?: UploadableFileUrlInfo(
                        fileUrl = fileUrl,
                        thumbnails = null,
                        requireAuth = uploadingFileMessage.isRequireAuth,
                        fileSize = uploadingFileMessage.fileSize,
                        fileName = uploadingFileMessage.fileName,
                        mimeType = uploadingFileMessage.mimeType
                    )
                )
            )
            return fileUploadMessage
        } else {
            return null
        }
    }

    fun buildPendingFileMessage(
        channel: BaseChannel,
        pendingMessage: FileMessage2,
        originalMessage: FileMessage2
    ): FileUploadMessage {
        // Reuses the original message's upload info when it converts. Otherwise the info is
        // rebuilt from the original URL, thumbnails, auth flag and size.
        val uploadableFileUrlInfo = originalMessage.toUploadableFileUrlInfo() ?: UploadableFileUrlInfo(
            fileUrl = originalMessage.fileUrl,
            thumbnails = originalMessage.thumbnails.map { it.toJson() }.toJsonArray(),
            requireAuth = originalMessage.isRequireAuth,
            fileSize = originalMessage.fileSize,
        )

        // Content is copied from the original message. createdAt is 0, pushOption is null and
        // pinMessage is false, so those are never carried over.
        return FileUploadMessage(
            message = pendingMessage.text,
            createdAt = 0L,
            channelUrl = channel.url,
            data = originalMessage.data,
            customType = originalMessage.customType,
            mentionType = originalMessage.mentionType,
            mentionedIds = originalMessage.mentionedUserIds,
            pushOption = null,
            metaArrays = originalMessage.metaArrays,
            criticalAlertOptions = originalMessage.appleCriticalAlertOptions,
            replyToChannel = originalMessage.replyToChannel,
            pinMessage = false,
            fileSize = originalMessage.fileSize,
            thumbnails = listOf(uploadableFileUrlInfo)
        )
    }

    fun buildMultipleFilesMessage(
        multipleFilesMessageSendData: MultipleFilesMessageSender,
        params: MultipleFilesMessageCreateParams
    ): FileUploadMessage {
        val channel = multipleFilesMessageSendData.channel
        val multipleFilesMessage = multipleFilesMessageSendData.message
        // Files without upload info are dropped, so the list holds only uploaded files.
        val uploadableFileUrlInfo =
            params.uploadableFileInfoList.mapNotNull { it.uploadableFileUrlInfo }
        // fileSize comes from the first uploaded file, so an empty list makes first() throw
        // NoSuchElementException.
        return FileUploadMessage(
            message = multipleFilesMessage.text,
            createdAt = multipleFilesMessage.createdAt,
            channelUrl = channel.url,
            data = params.data,
            customType = params.customType,
            mentionType = params.mentionType,
            mentionedIds = params.mentionedUserIds,
            pushOption = params.pushNotificationDeliveryOption,
            metaArrays = params.metaArrays,
            criticalAlertOptions = params.appleCriticalAlertOptions,
            replyToChannel = params.replyToChannel,
            pinMessage = params.isPinnedMessage,
            fileSize = uploadableFileUrlInfo.first().fileSize,
            thumbnails = uploadableFileUrlInfo
        )
    }

    fun buildUserMessage(
        context: AppContext,
        channel: BaseChannel,
        pendingMessage: UserMessage,
        params: UserMessageCreateParams
    ): UserMessageCreateCommand {
        // A fallback is attached only when useFallbackApi is set. It runs lazily and sends the
        // message through the request queue instead.
        var sendUserMessageFallback: CommandFactory? = null
        if (params.useFallbackApi) {
            sendUserMessageFallback = CommandFactory {
                sendUserMessageFallback(
                    context, channel, pendingMessage, params
                )
            }
        }
        // The pending message's text doubles as the requestId, and the fallback passes the same
        // text to the queue, so both paths share one id.
        return UserMessageCreateCommand(
            requestId = pendingMessage.text,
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
            fallbackCall = sendUserMessageFallback
        )
    }

    fun buildReplacementUserMessage(
        targetChannel: BaseChannel,
        pendingMessage: UserMessage,
        originalMessage: UserMessage
    ): UserMessageCreateCommand {
        // A replacement drops the parent id, push option, reply-to-channel and pin flags. It
        // requests translations into the languages the original already has, or none when it has
        // no translations.
        return UserMessageCreateCommand(
            requestId = pendingMessage.text,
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
            targetLangs = if (originalMessage.translations.isEmpty()) null else originalMessage.translations.keys.toList(),
            silent = false,
            criticalAlertOptions = originalMessage.appleCriticalAlertOptions,
            pollId = originalMessage.poll?.id,
            replyToChannel = false,
            pinMessage = false
        )
    }

    @Throws(SendbirdException::class)
    private fun sendUserMessageFallback(
        context: AppContext,
        channel: BaseChannel,
        pendingMessage: UserMessage,
        params: UserMessageCreateParams
    ): ReceiveCommand {
        return sendUserMessageRequest(context, channel, pendingMessage, params)
    }

    @Throws(SendbirdException::class)
    fun sendRequest(
        context: AppContext,
        request: FileMessageRequest
    ): FileCommand {
        // Blocks on get() until the queue answers. Any exception while sending or waiting is
        // wrapped in SendbirdException.
        val response = try {
            val requestQueue = context.requestQueue
            val requestId = request.requestId
            requestQueue.send(request, requestId).get()
        } catch (e: Exception) {
            throw SendbirdException(e)
        }
        return when (response) {
            is Response.Success -> {
                FileCommand(response.value.toString(), true)
            }

            is Response.Failure -> {
                // This throw sits outside the try, so a failure response's error is thrown as is,
                // not wrapped again.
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
        // id use the pending message's text.
        val response = try {
            context.requestQueue.send(
                request = UserMessageRequest(
                    channel.isOpenChannel,
                    channel.url,
                    pendingMessage.text,
                    params,
                    context.currentUser
                ),
                requestId = pendingMessage.text
            ).get()
        } catch (e: Exception) {
            throw SendbirdException(e)
        }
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
