/*
 * Declares the message operations for a channel: a blocking message-list fetch, sending,
 * resending, copying and translating user and file messages, editing meta arrays, and controls for
 * queued and pending work. Each send, copy and resend method for single user or file messages
 * returns a message object and also takes a callback for the outcome, which may be null. The load,
 * start, stop, clear, cancel, flush and disconnectRunner methods take no arguments and return
 * nothing, so their effects are visible only through implementation state.
 */
package app.message.send

import app.callbacks.UserMessageCallback
import app.callbacks.MessageResultCallback
import app.callbacks.ReactionEventCallback
import app.callbacks.MultipleFilesMessageCallback
import app.callbacks.SingleMessageCallback
import app.concurrency.Either
import app.config.MessageListParams
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage
import app.message.SingleFileMessage
import app.message.MessageMetaArray
import app.message.MultipleFilesMessage
import app.message.UserMessage
import app.config.FileMessageCreateParams
import app.config.UserMessageCreateParams
import java.io.File
import java.util.concurrent.ExecutionException

internal interface MessageCommands {

    /**
     * This call is declared to throw SendbirdException, InterruptedException and
     * ExecutionException, so it blocks the caller. timeRange is an Either over two Long values,
     * and forceRefresh and preferCache both default to false.
     */
    @Throws(SendbirdException::class, InterruptedException::class, ExecutionException::class)
    fun getMessagesBlocking(
        channel: BaseChannel,
        timeRange: Either<Long, Long>,
        params: MessageListParams,
        forceRefresh: Boolean = false,
        preferCache: Boolean = false,
    ): MessageListResult

    fun sendUserMessage(
        channel: BaseChannel,
        params: UserMessageCreateParams,
        callback: UserMessageCallback?
    ): UserMessage

    fun copyFileMessage(
        channel: BaseChannel,
        targetChannel: BaseChannel,
        message: SingleFileMessage,
        callback: SingleMessageCallback?,
    ): SingleFileMessage

    fun resendUserMessage(
        channel: BaseChannel,
        message: UserMessage,
        callback: UserMessageCallback?,
    ): UserMessage

    fun copyUserMessage(
        channel: BaseChannel,
        targetChannel: BaseChannel,
        message: UserMessage,
        callback: UserMessageCallback?,
    ): UserMessage

    /**
     * targetLanguages are the languages to translate the message into.
     */
    fun translateUserMessage(
        channel: BaseChannel,
        message: UserMessage,
        targetLanguages: List<String>,
        callback: UserMessageCallback?,
    )

    fun sendFileMessage(
        channel: BaseChannel,
        params: FileMessageCreateParams,
        callback: SingleMessageCallback?,
    ): SingleFileMessage

    /**
     * The file parameter is nullable, so a resend can be requested without passing a new File.
     */
    fun resendFileMessage(
        channel: BaseChannel,
        message: SingleFileMessage,
        file: File?,
        callback: SingleMessageCallback?,
    ): SingleFileMessage

    fun addMetaArray(
        channel: BaseChannel,
        message: BaseMessage,
        key: String,
        callback: ReactionEventCallback?,
    )

    fun removeMetaArray(
        channel: BaseChannel,
        message: BaseMessage,
        key: String,
        callback: ReactionEventCallback?,
    )

    fun autoResendUserMessage(
        channel: BaseChannel,
        message: UserMessage,
        callback: UserMessageCallback?,
    )

    /**
     * This is the list form of removeMetaArray. It takes several keys and reports through a
     * MessageResultCallback instead of a ReactionEventCallback.
     */
    fun removeMetaArrays(
        channel: BaseChannel,
        message: BaseMessage,
        keys: List<String>,
        callback: MessageResultCallback?,
    )

    fun cancelAll()
    fun cancelPendingSends()

    fun flushPendingMessages()

    /**
     * Unlike the other resend methods, this one requires a GroupChannel rather than a BaseChannel
     * and returns nothing.
     */
    fun resendMultipleFilesMessage(
        channel: GroupChannel,
        pendingMessage: MultipleFilesMessage,
        callback: MultipleFilesMessageCallback?,
    )

    /**
     * Adds metaArrays to the message's meta arrays.
     */
    fun addMetaArrays(channel: BaseChannel, message: BaseMessage, metaArrays: List<MessageMetaArray>, callback: MessageResultCallback?)
    /**
     * Unlike resendFileMessage, this takes no File and returns no message.
     */
    fun autoResendFileMessage(channel: BaseChannel, message: SingleFileMessage, callback: SingleMessageCallback?)

    fun disconnectRunner()

    fun load()
    fun start()
    fun stop()
    fun clear()
}
