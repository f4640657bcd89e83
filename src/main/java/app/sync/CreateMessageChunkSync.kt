/*
 * Builds a message chunk around a starting timestamp and stores it on the channel, unless the
 * channel's current chunk already covers that timestamp. run reads the current chunk, then
 * createChunk fetches pages in the NEXT and PREV directions from the timestamp and merges them
 * into one chunk. tryMergeWithCurrentChunk then offers that chunk to the channel's cacheChunk. If
 * the channel refuses it, the new chunk replaces the current one only when the current one is
 * older. run is synchronized on the instance, and it leaves the lifecycle at DONE or DISPOSED.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.message.send.MessageChunk
import app.message.send.merge
import app.message.send.MessageSyncManager
import app.sdk.AppContext
import app.log.LogCategory
import app.log.Logger

internal class CreateMessageChunkSync(
    context: AppContext,
    channelManager: ChannelManager,
    channel: BaseChannel,
    startingTs: Long = Long.MAX_VALUE,
    prevLoopCountOrTargetTs: Either<Int, Long> = Either.Success(1),
    nextLoopCountOrTargetTs: Either<Int, Long> = Either.Success(1),
    fetchLimit: Int = MessageSyncManager.defaultFetchLimit()
) : MessageSync(context, channelManager, channel, startingTs, prevLoopCountOrTargetTs, nextLoopCountOrTargetTs, fetchLimit) {

    @Synchronized
    override fun run(listener: ResultListener<MessageSyncResult>?) {
        super.setListener(listener)

        // Declared as a var because the withChannelType lambda assigns it.
        var chunk: MessageChunk? = null
        channel.withChannelType {
            chunk = it.messageChunk
            Logger.log(LogCategory.MESSAGE_SYNC, "MessageChunkCreateSync:run. ${channel.url}. chunk: $chunk, super: ${it.isSuper}, startingTs: $startingTs")
        }

        // Copied into a val so it can be smart cast after the null check, which a var captured and
        // changed in a lambda does not allow.
        val currentChunk = chunk
        // When the chunk already covers startingTs, no request is made and the lifecycle goes
        // straight to DONE without passing through RUNNING.
        if (currentChunk != null && currentChunk.contains(startingTs)) {
            Logger.log(LogCategory.MESSAGE_SYNC, "chunk exists($currentChunk) and chunk contains the startingTs($startingTs)")
            setLifeCycle(LifeCycle.DONE)
            return
        }

        setLifeCycle(LifeCycle.RUNNING)

        // a failed sync stays DISPOSED instead of being marked DONE
        var failed = false
        try {
            Logger.log(LogCategory.MESSAGE_SYNC, "creating new chunk")
            val newChunk = createChunk(startingTs)
            if (newChunk == null) {
                // Returning from inside try still runs finally, so a null merged chunk ends as
                // DONE with nothing stored.
                return
            }
            val merged = tryMergeWithCurrentChunk(newChunk)
            if (!merged) {
                // The chunk that could not be merged is dropped when there is no current chunk or
                // when the current chunk is not older. Only an older current chunk is replaced and
                // persisted through upsertChannel.
                if (currentChunk == null || !currentChunk.isOlderThan(newChunk)) {
                    // do nothing
                } else {
                    // replace
                    channel.withChannelType {
                        Logger.log(LogCategory.MESSAGE_SYNC, "replace with new chunk. ${it.messageChunk}")
                        it.resetMessageChunk(newChunk)
                    }
                    channelManager.upsertChannel(channel)
                }
            }

        } catch (e: Exception) {
            // The flag stops finally from overwriting DISPOSED with DONE, and the cause is
            // rethrown wrapped in SendbirdException.
            failed = true
            setLifeCycle(LifeCycle.DISPOSED)
            throw SendbirdException(e)
        } finally {
            if (!failed) {
                setLifeCycle(LifeCycle.DONE)
            }
        }

        // Re-reads the channel's chunk after the sync, and here it is used only for the closing
        // log.
        chunk = channel.withChannelType(ChunkSelector)

        Logger.log(LogCategory.MESSAGE_SYNC, "sync done for ${channel.url}. final messageChunk: $chunk")
    }

    fun createChunk(from: Long): MessageChunk? {
        Logger.log(LogCategory.MESSAGE_SYNC, "Create new chunk from: $from")

        // Long.MAX_VALUE means the default start from the newest end, so the NEXT fetch is skipped
        // and only PREV runs. Both directions exclude the `from` timestamp itself.
        val nextChunk = if (from != Long.MAX_VALUE) {
            runInDirection(Direction.NEXT, from = from, isInclusive = false)
        } else {
            null
        }
        val prevChunk = runInDirection(Direction.PREV, from = from, isInclusive = false)

        val newChunk = merge(nextChunk, prevChunk)

        Logger.log(LogCategory.MESSAGE_SYNC, "nextChunk: $nextChunk, prevChunk: $prevChunk, newChunk: $newChunk")
        return newChunk
    }

    /**
     * Returns true only when cacheChunk accepts the chunk, and in that case the channel is also
     * persisted through upsertChannel.
     */
    fun tryMergeWithCurrentChunk(newChunk: MessageChunk): Boolean {
        var merged = false
        channel.withChannelType {
            Logger.log(LogCategory.MESSAGE_SYNC, "tryMergeWithCurrentChunk. currentChunk: ${it.messageChunk}, newChunk: $newChunk")
            // try to offer the newChunk
            if (it.cacheChunk(newChunk)) {
                Logger.log(LogCategory.MESSAGE_SYNC, "merged with existing chunk. ${it.messageChunk}")
                channelManager.upsertChannel(channel)
                merged = true
            }
        }

        return merged
    }

    override val syncName: String
        get() = CreateMessageChunkSync::class.simpleName ?: ""

    override fun toString(): String {
        return "CreateMessageChunkSync(tag='$syncName') ${super.toString()}"
    }

    private object ChunkSelector : (GroupChannel) -> MessageChunk? {
        override fun invoke(groupChannel: GroupChannel): MessageChunk? {
            return groupChannel.messageChunk
        }
    }
}
