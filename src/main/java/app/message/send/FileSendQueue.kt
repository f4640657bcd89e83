package app.message.send

import app.api.ResultCallback
import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.Response
import app.error.MalformedDataException
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.log.Logger
import app.message.BaseMessage
import app.message.FileMessage
import app.message.SendingStatus
import app.sdk.AppContext
import command.CommandFactory
import command.FileMessageCreateCommand
import app.message.MessageFactories
import command.SendableMessageFactory
import command.ReceiveCommand
import command.SbCommand
import command.UserMessageCommand
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentMap

/**
 * Keeps one FIFO queue of file items per channel and sends them strictly in order. Only the head
 * item is ever sent, and only after its command has been set. The per-channel flag allows one send
 * in flight at a time, and that send's callback starts the next item.
 */
internal class FileSendQueue(
    private val context: AppContext,
    private val channelManager: ChannelManager
) {
    /**
     * Queues are created lazily by enqueue and keyed by the channel object. Lookups therefore
     * depend on BaseChannel equality and hashing.
     */
    private val queues: ConcurrentMap<BaseChannel, ConcurrentLinkedQueue<QueueItem<*>>> = ConcurrentHashMap()
    /**
     * True from the moment sendNext starts a send until that send's callback runs. It is reset to
     * false when the head item has no command yet.
     */
    private var sendingFlags: ConcurrentMap<BaseChannel, Boolean> = ConcurrentHashMap()

    /**
     * The command stays null until the item is ready to send. A null command at the head blocks
     * every item behind it, even ready ones. The handler receives the result and whether the
     * fallback API produced it.
     */
    class QueueItem<T : FileMessage>(
        val sendFileMessageData: BaseFileSendData<T>,
        val useFallbackApi: Boolean,
        var command: FileMessageCreateCommand?,
        val handler: (Either<FileMessage, SendbirdException>, fromFallbackApi: Boolean) -> Unit
    ) {
        override fun toString(): String {
            return "Item(requestId=${sendFileMessageData.pendingMessage.requestId}, useFallbackApi=$useFallbackApi, command=$command)"
        }

        // All four fields are compared, including the handler. A lambda handler compares by
        // identity, so two items built with separate lambdas are never equal, even when their data
        // matches.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is QueueItem<*>) return false

            if (sendFileMessageData != other.sendFileMessageData) return false
            if (useFallbackApi != other.useFallbackApi) return false
            if (command != other.command) return false
            if (handler != other.handler) return false

            return true
        }

        // Combines the same fields as equals with the usual multiplier of 31. The boolean counts
        // as 1 or 0 and a null command counts as 0, so equal items always hash alike.
        override fun hashCode(): Int {
            var result = sendFileMessageData.hashCode()
            result = 31 * result + (if (useFallbackApi) 1 else 0)
            result = 31 * result + (command?.hashCode() ?: 0)
            result = 31 * result + handler.hashCode()
            return result
        }
    }

    /**
     * The item is added at the tail and a send is attempted right away. If another send is in
     * flight for this channel, sendNext returns at once and the item waits for that send's
     * callback.
     */
    fun enqueue(channel: BaseChannel, item: QueueItem<*>) {
        Logger.d("enqueue(channelUrl: ${channel.url}, item: $item)")
        val queue = queues.getOrPut(channel) { ConcurrentLinkedQueue() }
        // Locking the queue keeps this add from interleaving with the peek-then-remove step in
        // sendNext.
        synchronized(queue) {
            queue.add(item)
        }
        sendNext(channel)
    }

    /**
     * Does nothing when the channel has no queue. It does not start a send, so removing a blocking
     * head lets the next item go only on a later enqueue or sendNext call.
     */
    fun remove(channel: BaseChannel, item: QueueItem<*>) {
        Logger.d("remove(channelUrl: ${channel.url}, item: $item)")
        val queue = queues[channel] ?: return
        synchronized(queue) {
            queue.remove(item)
        }
    }

    /**
     * Locks the whole FileSendQueue, so checking and setting the flag is atomic. The callback
     * calls back into this method, which works because the monitor is reentrant when it runs on
     * the same thread.
     */
    @Synchronized
    fun sendNext(channel: BaseChannel) {
        if (sendingFlags[channel] == true) {
            Logger.d("sendFileMessageWithOrder: return early because it's already sending")
            return
        }

        // The flag is what serialises sends across the asynchronous gap. This method returns long
        // before the request completes.
        sendingFlags[channel] = true

        val queue = queues[channel]
        if (queue == null) {
            Logger.d("sendFileMessageWithOrder: return early because the queue for the corresponding channel URL does not exist")
            return
        }

        val item: QueueItem<*>?
        synchronized(queue) {
            item = queue.peek()
            Logger.d("sendFileMessageWithOrder: peeked: $item, ${item?.let { "reqId=${it.sendFileMessageData.pendingMessage.requestId}, Ready=${it.command != null}" }}")
            val command = item?.command
            // The head is not ready, so the flag is cleared so that a later call can retry. Items
            // behind the head are not sent. For example, with queue [A(no command), B(ready)],
            // nothing is sent and B waits for A.
            if (command == null) {
                Logger.d("sendFileMessageWithOrder: command is null. waiting for upload to complete. $item")
                sendingFlags[channel] = false
                return
            }
            // The item is taken off the queue before it is sent, so the next sendNext peeks at the
            // following item.
            queue.remove(item)
        }
        // The item is non-null here, because a null item would have returned inside the lock
        // above.
        val command = item!!.command ?: return
        // The order matters. The caller's handler runs first, then the flag is cleared, then the
        // next item is tried. If sendNext ran with the flag still set, it would return early and
        // stall the queue.
        sendItem(channel, command, item) { result, fromApi ->
            Logger.d("sendFileMessageWithOrder: onSent $result, fromApi=$fromApi")
            item.handler.invoke(result, fromApi)
            sendingFlags[channel] = false
            sendNext(channel)
        }
    }

    private fun sendItem(
        channel: BaseChannel,
        command: FileMessageCreateCommand,
        item: QueueItem<*>,
        handler: (Either<FileMessage, SendbirdException>, fromFallbackApi: Boolean) -> Unit
    ) {
        // The retry factory exists only for items that asked for the fallback API. It builds a
        // request from the same command, for the item's channel kind (open or group).
        val fallbackCommandFactory =
            if (item.useFallbackApi) {
                val isOpenChannel = item.sendFileMessageData.channel.isOpenChannel()
                CommandFactory {
                    SendableMessageFactory.sendRequest(context, command.toRequest(isOpenChannel, context.currentUser))
                }
            }
            else null
        // Assigned even when null, so an item that did not ask for the fallback API sends a
        // command without a retry factory.
        command.retryCommand = fallbackCommandFactory

        context.requestQueue.sendCommand(
            true,
            command,
            SendCallback(context, command, channelManager, channel, handler)
        )
    }
}

/**
 * A function object passed to withChannelType. It returns true only when the message became the
 * channel's last message.
 */
internal class GroupChannelUpdater(
    private val message: BaseMessage,
    private val channelManager: ChannelManager,
    private val channel: BaseChannel
) : (GroupChannel) -> Boolean {
    override fun invoke(groupChannel: GroupChannel): Boolean {
        var firstSeenInThisOperation = false

        run {
            // Update message user
            val user = message.sender
            // The member entry for the sender is refreshed from the message's sender data, but
            // only when both exist.
            val messageSender = groupChannel.getMember(user?.userId)
            if (user != null && messageSender != null) {
                messageSender.update(user)
            }
        }
        var updated = false
        // In an exclusive channel where this message cannot be viewed, the last message is left
        // unchanged and the result is false.
        if (groupChannel.isExclusive() && !groupChannel.canViewMessage(message)) {
            firstSeenInThisOperation = false
        } else {
            updated = groupChannel.updateLastMessage(message)
            if (updated) {
                firstSeenInThisOperation = true
            }
        }

        // The channel is saved only when this message became the last message.
        if (firstSeenInThisOperation) {
            channelManager.upsertChannel(channel)
        }

        // The message is stored and told to the handlers whether or not the last message changed.
        channelManager.cacheManager.syncItemsAndNotify(
            channel, listOf(message)
        )
        return updated
    }

}

/**
 * Turns the request queue's reply into an Either for the queue handler and reports whether the
 * fallback API answered.
 */
private class SendCallback(
    private val context: AppContext,
    private val command: SbCommand,
    private val channelManager: ChannelManager,
    private val channel: BaseChannel,
    private val handler: (Either<FileMessage, SendbirdException>, fromFallbackApi: Boolean) -> Unit
) : ResultCallback<ReceiveCommand> {
    override fun onResult(r: Response<ReceiveCommand>) {
        val result = r
        when (result) {
            is Response.Success -> {
                // Only a UserMessageCommand reply is turned into a message. Any other reply type
                // becomes a MalformedDataException failure.
                val r: Response<FileMessage> = when {
                    result.value is UserMessageCommand -> {
                        try {
                            val receivedCommand = result.value
                            Logger.d("handleNewMessageSent(command: $receivedCommand, channel: ${channel.toLogString()})")
                            val message = MessageFactories.createFromCommand(
                                context,
                                channelManager,
                                receivedCommand
                            )
                            // A reply that builds something other than a FileMessage is rejected
                            // with MalformedDataException.
                            if (message !is FileMessage) {
                                val e = MalformedDataException(
                                    "Failed to create BaseMessage in handleNewMessageResponse() with command [${receivedCommand.payload}]")
                                Logger.w(e.message)
                                throw e
                            }
                            val user = context.currentUser
                            // When the current user sent the message, that user's cached profile
                            // is updated from the sender data in the reply.
                            if (BaseMessage.isSentBy(message, user)) {
                                val sender = message.sender
                                if (sender != null && user != null) {
                                    user.update(sender)
                                }
                            }
                            // Only group and feed channels go through the updater. Handlers hear
                            // onChannelChanged only when it reports a new last message; a false or
                            // null result dispatches nothing.
                            if (channel is GroupChannel || channel is FeedChannel) {
                                val channelUpdated = channel.withChannelType(
                                    GroupChannelUpdater(message, channelManager, channel)
                                )
                                if (channelUpdated == true) {
                                    channelManager.dispatchToHandlers { it.onChannelChanged(channel) }
                                }
                            }
                            Response.Success(message)
                        } catch (e: SendbirdException) {
                            Response.Failure(e)
                        }
                    }
                    else -> {
                        // the response is not a message command
                        val e = MalformedDataException(
                            "Failed to parse response in sendMessage(). sendCommand=${command.commandType}, received=${result.value}")
                        Logger.w(e.message)
                        Response.Failure(e)
                    }
                }

                // On success, the fallback flag comes from the reply command. For a non-message
                // reply it is false.
                val isFromFallbackApi =
                    if (result.value is UserMessageCommand) result.value.fromFallbackApi else false
                Logger.d("send command result: $r, fromFallbackApi: $isFromFallbackApi")
                when (r) {
                    is Response.Success -> {
                        // The status is set to SUCCEEDED before the handler runs, so the handler
                        // sees the final state.
                        r.value.sendingStatus = SendingStatus.SUCCEEDED
                        handler.invoke(Either.Success(r.value), isFromFallbackApi)
                    }
                    is Response.Failure -> handler.invoke(Either.Failure(r.error), isFromFallbackApi)
                }
            }
            is Response.Failure -> {
                // On failure, the fallback flag is read from the failure response itself, because
                // no reply command exists.
                val isFromFallbackApi = result.fromFallbackApi
                Logger.d("send command result: $result, fromFallbackApi: $isFromFallbackApi")
                handler.invoke(Either.Failure(result.error), isFromFallbackApi)
            }
        }
    }
}
