/*
 * Turns the public send calls into a pending message, a cache write, and either a websocket
 * command or a file queue item. User and copied messages go straight out through sendCommand. A
 * single file with a local copy uploads first on uploadExecutor; its queue item then gets its
 * command and the channel's queue moves on. Every failure passes through onFailed before the
 * caller's callback runs, and onFailed either hands the message to the auto resender or marks it
 * FAILED in the cache. Lifecycle calls are forwarded to the auto resender when there is one.
 */
package app.message.send

import app.api.ResultCallback
import app.broadcast.ChannelManager
import app.callbacks.UserMessageCallback
import app.callbacks.MessageResultCallback
import app.callbacks.ReactionEventCallback
import app.callbacks.MultipleFilesMessageCallback
import app.callbacks.SingleMessageCallback
import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getIntOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrNull
import app.config.FileMessageCreateParams
import app.config.MessageListParams
import app.config.UserMessageCreateParams
import app.error.MalformedDataException
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.log.Logger
import app.message.BaseMessage
import app.message.FileInfo
import app.message.FileMessage
import app.message.SingleFileMessage
import app.message.ReactionEvent
import app.message.MessageFactories
import app.message.MessageMetaArray
import app.message.MultipleFilesMessage
import app.message.SendingStatus
import app.message.UploadableFileInfo
import app.message.UploadableFileUrlInfo
import app.message.UserMessage
import app.message.request.FileUploadRequest
import app.message.request.MessageListRequest
import app.message.request.TranslateMessageRequest
import app.sdk.AppContext
import com.google.gson.JsonObject
import command.FileMessageUpdateCommand
import command.MessageUpdateCommand
import command.ReceiveCommand
import command.SbCommand
import command.SendableMessageFactory
import command.UpdateMessageCommand
import command.UserMessageUpdateCommand
import java.io.File

/**
 * Sends, resends, copies and updates messages over the websocket commands and the request queue,
 * keeps the pending and failed copies in the cache, and hands failed messages to the auto resender.
 */
internal class MessageSender(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    private val autoResender: AutoResender?,
) : MessageCommands {
    /**
     * One queue serves all file items; sendFile and resendMultipleFilesMessage both enqueue into
     * it per channel.
     */
    private val fileSendQueue = FileSendQueue(context, channelManager)
    /**
     * A single thread, so uploads and translations run one at a time in submission order, and each
     * may block on get() without holding up the caller.
     */
    private val uploadExecutor = ExecutorFactory.newSingleExecutor("ms-up")

    override fun getMessagesBlocking(
        channel: BaseChannel,
        timeRange: Either<Long, Long>,
        params: MessageListParams,
        forceRefresh: Boolean,
        preferCache: Boolean,
    ): MessageListResult {
        val request = MessageListRequest(
            channel.isOpenChannel(), channel.url, 0L, timeRange, params,
            continuousMessages = forceRefresh, hasNextMessages = preferCache
        )
        // get() blocks the calling thread until the request finishes, and a failure's error is
        // rethrown as it is.
        return when (val response = context.requestQueue.send(request).get()) {
            is Response.Success -> {
                val json = response.value
                // Messages the factory cannot build come back null and are dropped, so the list
                // can be shorter than the JSON array.
                val messages = json.getObjectListOrDefault("messages", listOf()).mapNotNull {
                    MessageFactories.createFromJson(context, channelManager, it, channel.url, channel.channelType)
                }
                // A flag missing from the response stays null instead of becoming false, so
                // callers can tell "not reported" apart from "no".
                MessageListResult(
                    messages,
                    if (json.has("has_next")) json.getBooleanOrDefault("has_next", false) else null,
                    if (json.has("is_continuous_messages")) json.getBooleanOrDefault("is_continuous_messages", false) else null
                )
            }
            is Response.Failure -> throw response.error
        }
    }

    /**
     * The pending message is returned at once, and the callback gets the server's copy later.
     */
    override fun sendUserMessage(channel: BaseChannel, params: UserMessageCreateParams, callback: UserMessageCallback?): UserMessage {
        val pending = UserMessage(context, channelManager, channel, params)
        return sendUser(channel, pending, SendableMessageFactory.buildUserMessage(context, channel, pending, params), callback)
    }

    /**
     * Copies a file message into targetChannel.
     */
    override fun copyFileMessage(channel: BaseChannel, targetChannel: BaseChannel, message: SingleFileMessage, callback: SingleMessageCallback?): SingleFileMessage {
        // No upload happens here; the new pending message belongs to targetChannel and the command
        // is built from the existing message.
        val pending = SingleFileMessage(context, channelManager, targetChannel, message)
        upsertPending(targetChannel, pending)
        val command = SendableMessageFactory.buildPendingFileMessage(targetChannel, pending, message)
        // The command goes to targetChannel, so the cache writes and the failure handling all use
        // the target channel, not the source.
        sendCommand(targetChannel, pending, command) { m, e -> callback?.onResult(m as SingleFileMessage, e) }
        return pending
    }

    /**
     * Resends a failed or pending user message with its own request id.
     */
    override fun resendUserMessage(channel: BaseChannel, message: UserMessage, callback: UserMessageCallback?): UserMessage {
        // Stored params are reused when present and otherwise rebuilt from the message; the same
        // object is set back to PENDING and returned.
        val params = message.getParams() ?: UserMessageCreateParams(message)
        return sendUser(channel, message, SendableMessageFactory.buildUserMessage(context, channel, message, params), callback)
    }

    /**
     * Copies a user message into targetChannel.
     */
    override fun copyUserMessage(channel: BaseChannel, targetChannel: BaseChannel, message: UserMessage, callback: UserMessageCallback?): UserMessage {
        val pending = UserMessage(context, channelManager, targetChannel, message)
        return sendUser(targetChannel, pending, SendableMessageFactory.buildReplacementUserMessage(targetChannel, pending, message), callback)
    }

    /**
     * Translates a user message into the given languages.
     */
    override fun translateUserMessage(channel: BaseChannel, message: UserMessage, targetLanguages: List<String>, callback: UserMessageCallback?) {
        // Runs on uploadExecutor, so a translation waits behind any upload already queued.
        uploadExecutor.submit {
            val request = TranslateMessageRequest(channel.isOpenChannel(), channel.url, message.messageId, targetLanguages)
            val response = try {
                context.requestQueue.send(request).get()
            } catch (e: Exception) {
                // An exception thrown while waiting becomes an ordinary failure, so the callback
                // is still called.
                Response.Failure(SendbirdException(e))
            }
            when (response) {
                is Response.Success -> {
                    val translated = MessageFactories.createFromJson(context, channelManager, response.value, channel.url, channel.channelType)
                    // Only a UserMessage result is written to the cache; anything else leaves the
                    // cache alone and reports the original message with a parse error.
                    if (translated is UserMessage) {
                        channelManager.cacheManager.syncItemsAndNotify(channel, listOf(translated))
                        callback?.onResult(translated, null)
                    } else {
                        callback?.onResult(message, MalformedDataException("Failed to parse the translated message."))
                    }
                }
                is Response.Failure -> callback?.onResult(message, response.error)
            }
        }
    }

    override fun sendFileMessage(channel: BaseChannel, params: FileMessageCreateParams, callback: SingleMessageCallback?): SingleFileMessage {
        val pending = SingleFileMessage(context, channelManager, channel, params)
        sendFile(channel, pending, params, params.file, callback)
        return pending
    }

    /**
     * Resends a failed file message, uploading file again when one is given.
     */
    override fun resendFileMessage(channel: BaseChannel, message: SingleFileMessage, file: File?, callback: SingleMessageCallback?): SingleFileMessage {
        val params = message.getParams() ?: FileMessageCreateParams(message, file)
        // A file passed in takes precedence over the one in params, and with neither, sendFile
        // takes the path without an upload.
        sendFile(channel, message, params, file ?: params.file, callback)
        return message
    }

    /**
     * Adds the current user to the meta array of key (a reaction).
     */
    override fun addMetaArray(channel: BaseChannel, message: BaseMessage, key: String, callback: ReactionEventCallback?) {
        updateReaction(channel, message, key, true, callback)
    }

    /**
     * Removes the current user from the meta array of key (a reaction).
     */
    override fun removeMetaArray(channel: BaseChannel, message: BaseMessage, key: String, callback: ReactionEventCallback?) {
        updateReaction(channel, message, key, false, callback)
    }

    /**
     * Resends a user message (used by the blocking resend of the auto resender).
     */
    override fun autoResendUserMessage(channel: BaseChannel, message: UserMessage, callback: UserMessageCallback?) {
        resendUserMessage(channel, message, callback)
    }

    /**
     * Removes the meta arrays of keys from the message.
     */
    override fun removeMetaArrays(channel: BaseChannel, message: BaseMessage, keys: List<String>, callback: MessageResultCallback?) {
        updateMetaArrays(channel, message, keys.map { MessageMetaArray(it) }, false, callback)
    }

    override fun addMetaArrays(channel: BaseChannel, message: BaseMessage, metaArrays: List<MessageMetaArray>, callback: MessageResultCallback?) {
        updateMetaArrays(channel, message, metaArrays, true, callback)
    }

    /**
     * Resends a failed file message without a new file (used by the blocking resend).
     */
    override fun autoResendFileMessage(channel: BaseChannel, message: SingleFileMessage, callback: SingleMessageCallback?) {
        resendFileMessage(channel, message, null, callback)
    }

    /**
     * Resends a multiple-files message whose files are already uploaded.
     */
    override fun resendMultipleFilesMessage(channel: GroupChannel, pendingMessage: MultipleFilesMessage, callback: MultipleFilesMessageCallback?) {
        // Without stored params nothing is sent and the callback is never called.
        val params = pendingMessage.getParams() ?: return
        upsertPending(channel, pendingMessage)
        val sender = MultipleFilesMessageSender(channel, pendingMessage, callback, ::onSucceeded, ::onFailed)
        val item = sender.buildSendRequest(params)
        // The files are already uploaded, so the command is built right away and the item can go
        // out without an upload step.
        item.command = SendableMessageFactory.buildMultipleFilesMessage(sender, params)
        fileSendQueue.enqueue(channel, item)
    }

    /**
     * Each lifecycle call does nothing when there is no auto resender.
     */
    override fun load() {
        autoResender?.loadPendingMessages()
    }

    override fun start() {
        autoResender?.onConnected()
    }

    override fun stop() {
        autoResender?.onDisconnected()
    }

    override fun clear() {
        autoResender?.clearAll()
    }

    /**
     * The aliases map onto the four calls above: cancelAll clears, cancelPendingSends and
     * disconnectRunner stop, and flushPendingMessages starts.
     */
    override fun cancelAll() = clear()

    override fun cancelPendingSends() = stop()

    override fun flushPendingMessages() = start()

    override fun disconnectRunner() = stop()

    private fun sendUser(channel: BaseChannel, pending: UserMessage, command: SbCommand, callback: UserMessageCallback?): UserMessage {
        // The pending copy is written to the cache before the command leaves, so the cache shows
        // the message before any reply can arrive.
        upsertPending(channel, pending)
        sendCommand(channel, pending, command) { m, e -> callback?.onResult(m as UserMessage, e) }
        return pending
    }

    private fun upsertPending(channel: BaseChannel, pending: BaseMessage) {
        // The status is set on the caller's object as well, so the returned message reads PENDING.
        pending.sendingStatus = SendingStatus.PENDING
        // The cache keeps its own copy, so marking the pending message failed later is a change.
        channelManager.cacheManager.syncItemsAndNotify(channel, listOf(BaseMessage.copyMessage(pending) ?: pending))
    }

    private fun sendCommand(channel: BaseChannel, pending: BaseMessage, command: SbCommand, handler: (BaseMessage, SendbirdException?) -> Unit) {
        context.requestQueue.sendCommand(true, command, object : ResultCallback<ReceiveCommand> {
            override fun onResult(r: Response<ReceiveCommand>) {
                // A failed response, or a success whose command the factory cannot turn into a
                // message, leaves sent null and takes the failure branch.
                val sent = (r as? Response.Success)?.value?.let {
                    MessageFactories.createFromCommand(context, channelManager, it)
                }
                if (sent != null) {
                    sent.sendingStatus = SendingStatus.SUCCEEDED
                    // GroupChannelUpdater applies the sent message to the channel. Only a true
                    // result fires onChannelChanged, and a null result from withChannelType counts
                    // as false.
                    if (channel.withChannelType(GroupChannelUpdater(sent, channelManager, channel)) == true) {
                        channelManager.dispatchToHandlers { it.onChannelChanged(channel) }
                    }
                    handler(sent, null)
                } else {
                    // A response that succeeded but could not be parsed carries no error to find,
                    // so a MalformedDataException naming the command type is used instead.
                    val e = r.findError() ?: MalformedDataException("Failed to parse response in sendMessage(). sendCommand=${command.commandType}")
                    // onFailed runs before the handler, so the cache or the auto resender already
                    // holds the message's new state when the caller hears of the error.
                    onFailed(channel, pending, e, null)
                    handler(pending, e)
                }
            }
        })
    }

    /**
     * A file queue item was sent: the queue has already marked it succeeded and applied it to the
     * channel and the cache (GroupChannelUpdater), so only a multiple-files callback is left.
     */
    private fun onSucceeded(channel: BaseChannel, message: BaseMessage, fromFallbackApi: Boolean, extra: Any?) {
        Logger.d("onSucceeded(${message.requestId}, fromFallbackApi: $fromFallbackApi)")
        // Single-file sends pass a null extra and call their own callback, so this fires only for
        // multiple-files sends.
        if (message is MultipleFilesMessage && extra is MultipleFilesMessageCallback) extra.onResult(message, null)
    }

    /**
     * A message that may be resent automatically goes to the auto resender and stays pending;
     * any other is marked failed in the cache.
     */
    private fun onFailed(channel: BaseChannel, pending: BaseMessage, e: SendbirdException, extra: Any?) {
        Logger.d("onFailed(${pending.requestId}, $e)")
        // The error code is kept in both branches, so a message handed to the auto resender still
        // records why it failed.
        pending.errorCode = e.code
        // autoResendRegistered keeps a message from being enqueued twice; a message already
        // registered is marked FAILED instead.
        if (autoResender != null && pending.isAutoResendable && !pending.autoResendRegistered) {
            autoResender.enqueue(channel, pending)
        } else {
            pending.sendingStatus = SendingStatus.FAILED
            channelManager.cacheManager.syncItemsAndNotify(channel, listOf(pending))
        }
        // The multiple-files callback hears of the failure even when the message stays pending for
        // the auto resender.
        if (pending is MultipleFilesMessage && extra is MultipleFilesMessageCallback) extra.onResult(pending, e)
    }

    private fun sendFile(channel: BaseChannel, pending: SingleFileMessage, params: FileMessageCreateParams, file: File?, callback: SingleMessageCallback?) {
        upsertPending(channel, pending)
        // Carries the local file when there is one and the params' URL otherwise; the upload
        // result is added to it later.
        val info = UploadableFileInfo(file, params.fileUrl, params.fileName, params.mimeType, params.fileSize, params.thumbnailSizes)
        // Both lambdas ignore the extra that BaseFileSendData hands over. They call onSucceeded or
        // onFailed with null, then the caller's single-file callback.
        val sendData = FileMessageSendData(
            channel, pending, info, file?.let { FileInfo(it, params.fileName, params.mimeType) },
            { ch, m, fromApi, _ -> onSucceeded(ch, m, fromApi, null); callback?.onResult(m as SingleFileMessage, null) },
            { ch, m, e, _ -> onFailed(ch, m, e, null); callback?.onResult(m as SingleFileMessage, e) }
        )
        // Without a local file there is nothing to upload, so the item gets its command at once
        // and is queued ready to send.
        if (file == null) {
            fileSendQueue.enqueue(channel, sendData.createItem(params))
            return
        }
        // The item waits at the head of the channel's queue while its file uploads.
        val item = FileSendQueue.QueueItem(sendData, params.useFallbackApi, null, sendData::onFileMessageSent)
        fileSendQueue.enqueue(channel, item)
        // The upload reuses the pending requestId for both the body and the queue's send, so it
        // stays tied to this message.
        uploadExecutor.submit {
            val request = FileUploadRequest(pending.requestId, file, params.fileName, params.mimeType, params.thumbnailSizes, channel.url, null)
            val response = try {
                context.requestQueue.send(request, pending.requestId).get()
            } catch (e: Exception) {
                Response.Failure(SendbirdException(e))
            }
            when (response) {
                is Response.Success -> {
                    val json: JsonObject = response.value
                    // A missing url becomes an empty string, a missing file_size falls back to the
                    // local file length cut to Int, and a missing name falls back to the file's
                    // own name.
                    info.uploadableFileUrlInfo = UploadableFileUrlInfo(
                        json.getStringOrNull("url") ?: "",
                        json.getAsJsonArray("thumbnails"),
                        json.getBooleanOrDefault("require_auth", false),
                        json.getIntOrDefault("file_size", file.length().toInt()),
                        params.fileName ?: file.name,
                        params.mimeType
                    )
                    // The command is attached only after the upload info exists; sendNext then
                    // lets this channel's queue send its head.
                    item.command = SendableMessageFactory.buildFileMessage(sendData, params)
                    fileSendQueue.sendNext(channel)
                }
                is Response.Failure -> {
                    // The item leaves the queue first, so later items on the channel are not held
                    // behind a failed upload; the handler then runs the failure path with
                    // fromFallbackApi false.
                    fileSendQueue.remove(channel, item)
                    item.handler(Either.Failure(response.error), false)
                }
            }
        }
    }

    /**
     * File messages and all other kinds use different update commands, but both carry the same
     * channel url, message id and meta arrays.
     */
    private fun updateCommand(message: BaseMessage, channel: BaseChannel, metaArrays: List<MessageMetaArray>, add: Boolean): MessageUpdateCommand =
        if (message is FileMessage) {
            FileMessageUpdateCommand(channel.url, message.messageId, null, metaArrays, add, true)
        } else {
            UserMessageUpdateCommand(channel.url, message.messageId, null, metaArrays, add, true)
        }

    private fun sendMetaArrays(
        channel: BaseChannel,
        message: BaseMessage,
        metaArrays: List<MessageMetaArray>,
        add: Boolean,
        handler: (BaseMessage, SendbirdException?) -> Unit
    ) {
        channelManager.updateMessageMetaArray(channel, updateCommand(message, channel, metaArrays, add), object : ResultCallback<UpdateMessageCommand> {
            override fun onResult(r: Response<UpdateMessageCommand>) {
                val updated = (r as? Response.Success)?.value?.let {
                    MessageFactories.createFromCommand(context, channelManager, it)
                }
                // On failure the original message is passed back unchanged, together with the
                // response's error, or a parse error when none is found.
                handler(updated ?: message, if (updated != null) null else r.findError() ?: MalformedDataException("Failed to update meta arrays."))
            }
        })
    }

    private fun updateMetaArrays(channel: BaseChannel, message: BaseMessage, metaArrays: List<MessageMetaArray>, add: Boolean, callback: MessageResultCallback?) =
        sendMetaArrays(channel, message, metaArrays, add) { m, e -> callback?.onResult(m, e) }

    /**
     * A reaction is the current user's id in the meta array named by the reaction key; the result
     * is told as a reaction event.
     */
    private fun updateReaction(channel: BaseChannel, message: BaseMessage, key: String, add: Boolean, callback: ReactionEventCallback?) {
        val userId = context.currentUser?.userId ?: ""
        sendMetaArrays(channel, message, listOf(MessageMetaArray(key, listOf(userId))), add) { m, e ->
            val event = ReactionEvent(JsonObject().apply {
                addProperty("msg_id", m.messageId)
                addProperty("key", key)
                addProperty("user_id", userId)
                addProperty("operation", if (add) "ADD" else "DELETE")
                addProperty("updated_at", if (e == null) m.updatedAt else System.currentTimeMillis())
            })
            callback?.onResult(event, e)
        }
    }
}
