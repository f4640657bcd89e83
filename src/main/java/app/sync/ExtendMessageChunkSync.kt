/*
 * Extends the channel's existing message chunk outward at both ends. run reads the current chunk,
 * and if there is none the sync ends DISPOSED without fetching. Otherwise it fetches NEXT pages
 * from the chunk's endTs and then PREV pages from its startTs, using the loop counts or target
 * timestamps and the fetch limit passed to MessageSync. The starting timestamp is passed as -1
 * because the range comes from the chunk.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.message.send.MessageChunk
import app.message.send.MessageSyncManager
import app.sdk.AppContext
import app.log.LogCategory
import app.log.Logger

internal class ExtendMessageChunkSync(
    context: AppContext,
    channelManager: ChannelManager,
    channel: BaseChannel,
    prevLoopCountOrTargetTs: Either<Int, Long> = Either.Success(1),
    nextLoopCountOrTargetTs: Either<Int, Long> = Either.Success(1),
    fetchLimit: Int = MessageSyncManager.defaultFetchLimit()
) : MessageSync(context, channelManager, channel, -1, prevLoopCountOrTargetTs, nextLoopCountOrTargetTs, fetchLimit) {

    @Synchronized
    override fun run(listener: ResultListener<MessageSyncResult>?) {
        super.setListener(listener)

        var chunk: MessageChunk? = null
        channel.withChannelType {
            chunk = it.messageChunk
            Logger.log(LogCategory.MESSAGE_SYNC, "MessageChunkExtendSync:run. ${channel.url}. chunk: $chunk, super: ${it.isSuper}")

            // RUNNING is set before the null check, so a missing chunk moves from RUNNING to
            // DISPOSED.
            setLifeCycle(LifeCycle.RUNNING)
        }

        if (chunk == null) {
            Logger.log(LogCategory.MESSAGE_SYNC, "chunk doesn't exist")
            setLifeCycle(LifeCycle.DISPOSED)
            return
        }

        // a failed sync stays DISPOSED instead of being marked DONE
        var failed = false
        try {
            Logger.log(LogCategory.MESSAGE_SYNC, "extending the chunk $chunk until [$prevLimit, $nextLimit]")
            // The !! is needed because chunk is a var captured by a lambda and cannot be smart
            // cast. Unlike the create sync, isInclusive is left at its default here.
            runInDirection(Direction.NEXT, from = chunk!!.endTs)
            runInDirection(Direction.PREV, from = chunk!!.startTs)
        } catch (e: Exception) {
            // Marking failure keeps finally from replacing DISPOSED with DONE, and the cause is
            // rethrown as SendbirdException.
            failed = true
            setLifeCycle(LifeCycle.DISPOSED)
            throw SendbirdException(e)
        } finally {
            if (!failed) {
                setLifeCycle(LifeCycle.DONE)
            }
        }

        // Re-reads the chunk after extension, and here it is used only for the final log line.
        chunk = channel.withChannelType(ExtendChunkSelector)

        Logger.log(LogCategory.MESSAGE_SYNC, "sync done for ${channel.url}. final messageChunk: $chunk")
    }

    override val syncName: String
        get() = ExtendMessageChunkSync::class.simpleName ?: ""

    override fun toString(): String {
        return "ExtendMessageChunkSync(tag='$syncName') ${super.toString()}"
    }

    private object ExtendChunkSelector : (GroupChannel) -> MessageChunk? {
        override fun invoke(groupChannel: GroupChannel): MessageChunk? {
            return groupChannel.messageChunk
        }
    }
}
