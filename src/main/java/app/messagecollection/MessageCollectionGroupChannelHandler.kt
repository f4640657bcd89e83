/*
 * Message collection for a group channel that adds poll syncing and its own live-event handler on
 * top of the base collection. Construction registers a user handler under an identity-based id.
 * Its callbacks send message, channel and upsert events to base methods, reactions and thread info
 * to threadEventHandler, and poll events to handlePollUpdateEvent and handlePollVoteEvent, which
 * queue cache edits on writeExecutor. Poll changelog sync uses pollToken, which is mirrored in
 * PreferenceStore under a per-channel key, and unregisterHandlers removes the handler by the same
 * id.
 */
package app.messagecollection

import app.broadcast.ChannelEventHandler
import app.broadcast.ChannelMessageHandler
import app.broadcast.ChannelManager
import app.callbacks.GroupChannelEventHandler
import app.sync.TokenDataSource
import app.event.EventDispatcher
import app.concurrency.Either
import app.config.MessageCollectionCreateParams
import app.datasource.UpsertResult
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.log.Logger
import app.message.BaseMessage
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
import app.message.UserMessage
import app.message.send.MessageCommands
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.preferences.PreferenceStore
import app.sdk.AppContext
import stats.StatsManager
import app.sync.PollChangeLogsResult

internal class MessageCollectionGroupChannelHandler constructor(
    context: AppContext,
    channelManager: ChannelManager,
    messageManager: MessageCommands,
    statCollectorManager: StatsManager,
    withEventDispatcher: ((EventDispatcher) -> Unit) -> Unit,
    userId: String,
    channel: GroupChannel,
    createParams: MessageCollectionCreateParams
) : BaseMessageCollection<GroupChannel>(
    context,
    channelManager,
    statCollectorManager,
    messageManager,
    withEventDispatcher,
    userId,
    channel,
    createParams.messageListParams,
    createParams.startingPoint,
    createParams.enabled
) {

    /**
     * Includes the channel url so each channel keeps its own stored token; a url of ch1 gives the
     * key LAST_SYNCED_POLL_TOKEN_ch1.
     */
    private val lastSyncedPollTokenKey = "LAST_SYNCED_POLL_TOKEN_" + baseChannel.url

    /**
     * Keeps only UserMessage entries, the only kind this class reads a poll from, when the cache
     * is scanned for poll timestamps.
     */
    private class PollMessageFilter : (BaseMessage) -> Boolean {

        override fun invoke(message: BaseMessage): Boolean {
            return message is UserMessage
        }
    }

    /**
     * Id under which this collection's channel handler is registered.
     */
    private val handlerId: String = "MESSAGE_COLLECTION_GROUP_CHANNEL_HANDLER_ID_" + System.identityHashCode(this)

    /**
     * Last synced poll changelog token, persisted under [lastSyncedPollTokenKey].
     */
    var pollToken: String? = null
        set(pollToken) {
            // Every assignment, including the one in init, writes through to PreferenceStore: null
            // deletes the stored key and any other value overwrites it.
            field = pollToken
            if (pollToken == null) {
                PreferenceStore.remove(lastSyncedPollTokenKey)
            } else {
                PreferenceStore.putString(lastSyncedPollTokenKey, pollToken)
            }
        }

    /**
     * Runs after the property initializers above, so handlerId and lastSyncedPollTokenKey are
     * already set when the handler is registered. Moving those declarations below this block would
     * register the handler before its id is assigned.
     */
    init {
        registerChannelHandlers()
        // Restores the token stored for this channel by an earlier collection; if the store yields
        // null, the setter removes the key.
        pollToken = PreferenceStore.getString(lastSyncedPollTokenKey)
    }

    /**
     * Keeps the base registrations and adds this class's handler under handlerId, which
     * unregisterHandlers later removes.
     */
    override fun registerChannelHandlers() {
        super.registerChannelHandlers()
        // The inner ChannelEventHandler covers received, changed, canceled and upserted messages.
        // The overrides on the outer ChannelMessageHandler cover polls, reactions, thread info and
        // message updates.
        this.channelManager.addUserHandler(
            this.handlerId, object : ChannelMessageHandler(object : ChannelEventHandler {

                override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                    onMessageChanged(channel, message)
                }

                override fun onChannelChanged(channel: BaseChannel) {
                    onMessageOffsetChanged(channel)
                }

                override fun onMessageCanceled(canceledMessage: BaseMessage) {
                    onMessageCanceled(canceledMessage)
                }

                override fun onMessageUpserted(upsertResult: UpsertResult) {
                    onLocalMessageUpserted(upsertResult)
                }
            }) {

                override fun onPollUpdated(channel: GroupChannel, pollUpdateEvent: PollUpdateEvent) {
                    // The qualified this is required because a plain this here refers to the
                    // anonymous handler, not the collection.
                    dispatchPollUpdateEvent(this@MessageCollectionGroupChannelHandler, channel, pollUpdateEvent)
                }

                override fun onPollVoted(channel: GroupChannel, pollVoteEvent: PollVoteEvent) {
                    dispatchPollVoteEvent(this@MessageCollectionGroupChannelHandler, channel, pollVoteEvent)
                }

                override fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {
                    // Reaction and thread-info events skip the collection's own methods and go
                    // straight to threadEventHandler.
                    threadEventHandler.onReactionUpdated(channel, reactionEvent)
                }

                override fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {
                    threadEventHandler.onThreadInfoUpdated(channel, threadInfoUpdateEvent)
                }

                override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
                    // Ignored.
                }
            })
    }

    /**
     * Also registers the poll changelog token source and its result handler.
     */
    override fun requestChangeLogs() {
        super.requestChangeLogs()

        // Gives the loader three hooks for poll changelogs: the current pollToken, a fallback
        // timestamp taken from cached polls, and a reset that clears the token and, through its
        // setter, the stored key. Results come back through onPollChangelogResult.
        loader.setTokenSource(object : TokenDataSource {

            override fun getToken(): String? {
                return pollToken
            }

            override fun getDefaultTimestamp(): Long? {
                // Returns the smallest poll updatedAt among cached user messages. For example,
                // polls updated at 100 and 250 plus a message without a poll give 100, and a cache
                // with no polls gives null.
                return messageCache.filter(PollMessageFilter()).mapNotNull(object : (BaseMessage) -> Long? {

                    override fun invoke(message: BaseMessage): Long? {
                        return if (message is UserMessage) message.poll?.updatedAt else null
                    }
                }).minOrNull().also { min ->
                    if (min != null) {
                        Logger.debug("minPollUpdatedAt=$min")
                    }
                }
            }

            override fun clearToken() {
                pollToken = null
            }
        }, MessageCollectionGroupChannelHandler.onPollChangelogResult(this))
    }

    public override fun unregisterHandlers() {
        super.unregisterHandlers()
        Logger.debug("unregister")
        // Removes the handler added in registerChannelHandlers, found by the same handlerId.
        this.channelManager.removeHandler(true, this.handlerId)
    }

    /**
     * Fetches the channel by url and passes force through. The result is cast, so a return that is
     * not a GroupChannel throws ClassCastException.
     */
    override fun refreshChannelByApiBlocking(force: Boolean): GroupChannel {
        return this.channelManager.fetchChannel(
            ChannelType.GROUP,
            true,
            channel.url,
            false,
            force
        ) as GroupChannel
    }

    fun handlePollUpdateEvent(
        channel: GroupChannel,
        event: PollUpdateEvent,
    ) {
        // Drops events for other channels, and the next check drops events that arrive before the
        // collection is initialized. Only after both checks pass is the cache edit queued on
        // writeExecutor.
        if (!belongsToCurrentChannel(channel.url)) return

        if (!isInitialized()) return

        writeExecutor.submitTask(MessageCollectionGroupChannelHandler.notifyPollUpdated(this, event, channel))
    }

    fun handlePollVoteEvent(
        channel: GroupChannel,
        event: PollVoteEvent,
    ) {
        // Uses the same filters as handlePollUpdateEvent: a vote for another channel or an
        // uninitialized collection is ignored.
        if (!belongsToCurrentChannel(channel.url)) return

        if (!isInitialized()) return

        writeExecutor.submitTask(MessageCollectionGroupChannelHandler.notifyPollVoted(this, event, channel))
    }

    /**
     * Sets MessageCollection handler to receive event of new and updated message event.
     *
     * @param handler A handler instance of the MessageCollection.
     */
    fun setMessageCollectionHandler(handler: GroupChannelEventHandler?) {
        // Only a non-null handler is refused after disposal; passing null still clears the
        // handler.
        if (handler != null && isDisposed) {
            Logger.warn("MessageCollectionHandler is not set because collection has been disposed")
            return
        }

        this.handler = handler
    }

    companion object {

        /**
         * Builds the loader's result callback. On success it stores the new token and applies each
         * returned poll to its cached message. On failure, pollToken and the cache stay as they
         * were.
         */
        private fun onPollChangelogResult(collection: MessageCollectionGroupChannelHandler): (Either<PollChangeLogsResult, SendbirdException>) -> Unit {
            return (object : (Either<PollChangeLogsResult, SendbirdException>) -> Unit {

                override fun invoke(result: Either<PollChangeLogsResult, SendbirdException>) {
                    if (result is Either.Success) {
                        // The token is saved, and persisted through the setter, before the polls
                        // are applied.
                        collection.pollToken = result.value.token
                        val updatedPolls = result.value.updatedPolls

                        val updatedMessages = ArrayList<UserMessage>()
                        for (poll in updatedPolls) {
                            // Polls whose message is not cached or is not a UserMessage are
                            // skipped. A message is reported only if updatePoll returns true.
                            val message = collection.messageCache.findById(poll.messageId)
                            if (message is UserMessage) {
                                if (message.updatePoll(poll)) {
                                    updatedMessages.add(message)
                                }
                            }
                        }

                        // Called with the collected list even when no message changed.
                        collection.notifyMessagesUpdated(CollectionEventSource.POLL_CHANGELOG, updatedMessages)

                    } else if (result is Either.Failure) {
                        // Nothing to do on failure.
                    }
                }
            })
        }

        /**
         * Returns a task instead of running now, so the message lookup and poll edit happen when
         * writeExecutor runs the task, not when the event arrives.
         */
        private fun notifyPollUpdated(
            collection: MessageCollectionGroupChannelHandler,
            event: PollUpdateEvent,
            channel: GroupChannel
        ): () -> Unit {
            return {
                val message = collection.messageCache.findById(event.messageId)
                if (message is UserMessage) {
                    val poll = message.poll
                    if (poll != null) {
                        // Notifies only when applyUpdate reports a change, sending a one-message
                        // list tagged EVENT_POLL_UPDATED. Messages missing from the cache,
                        // messages that are not user messages and messages without a poll are
                        // ignored.
                        if (poll.applyUpdate(event)) {
                            collection.onMessageUpdated(
                                CollectionEventSource.EVENT_POLL_UPDATED,
                                channel,
                                listOf<BaseMessage>(message)
                            )
                        }
                    }
                }
            }
        }

        /**
         * Follows the same pattern as notifyPollUpdated, but applies a vote and tags the update
         * EVENT_POLL_VOTED.
         */
        private fun notifyPollVoted(
            collection: MessageCollectionGroupChannelHandler,
            event: PollVoteEvent,
            channel: GroupChannel
        ): () -> Unit {
            return {
                val message = collection.messageCache.findById(event.messageId)
                if (message is UserMessage) {
                    val poll = message.poll
                    if (poll != null) {
                        if (poll.applyVote(event)) {
                            collection.onMessageUpdated(
                                CollectionEventSource.EVENT_POLL_VOTED,
                                channel,
                                listOf<BaseMessage>(message)
                            )

                        }
                    }
                }
            }
        }

        /**
         * Lets the anonymous channel handler forward poll updates and votes to the collection it
         * was created for.
         */
        private fun dispatchPollUpdateEvent(
            handler: MessageCollectionGroupChannelHandler,
            channel: GroupChannel,
            pollUpdateEvent: PollUpdateEvent
        ) {
            handler.handlePollUpdateEvent(channel, pollUpdateEvent)
        }

        private fun dispatchPollVoteEvent(
            handler: MessageCollectionGroupChannelHandler,
            channel: GroupChannel,
            pollVoteEvent: PollVoteEvent
        ) {
            handler.handlePollVoteEvent(channel, pollVoteEvent)
        }
    }
}
