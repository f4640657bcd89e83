package app.messagecollection

import app.broadcast.ChannelManager
import app.broadcast.ChannelRepository
import app.broadcast.ChannelSyncManager
import app.callbacks.StringListCallback
import app.concurrency.Either
import app.concurrency.MonotonicLong
import app.config.MessageCollectionCreateParams
import app.sync.TokenDataSource
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.message.BaseMessage
import app.message.send.MessageChunk
import app.message.send.MessageQueue

/*
 * The forms in which the collections call the channel manager, its caches and their own helpers.
 */

@Throws(SendbirdException::class)
internal fun ChannelManager.getChannel(
    channelType: ChannelType,
    fetchWhenNeeded: Boolean,
    channelUrl: String,
    useCache: Boolean
): BaseChannel = fetchChannel(channelType, fetchWhenNeeded, channelUrl, useCache)

internal fun ChannelRepository.loadNextPage(last: GroupChannel?): Pair<Boolean, List<GroupChannel>> = load(last)

internal fun ChannelRepository.applyChanges(type: ChangeType, channelUrls: List<String>) = updateChannelIds(type, channelUrls)

internal fun ChannelRepository.requestChangelogs(
    tokenDataSource: TokenDataSource,
    callback: ChannelRepository.ResultCallback?
) = requestChangeLogs(tokenDataSource, callback)

internal val ChannelSyncManager.isSyncCompleted: Boolean
    get() = isSyncCompleted()

internal fun MonotonicLong.get(): Long = value

internal val BaseChannel.isGroupChannel: Boolean
    get() = isGroupChannel()

internal val <B> Either.Failure<B>.error: B
    get() = value

internal fun MessageQueue.getMessageById(messageId: Long): BaseMessage? = findById(messageId)

internal val MessageCollectionCreateParams.isEnabled: Boolean
    get() = enabled

internal fun StringListCallback.emit(result: List<String>?, e: SendbirdException?) = onResult(result, e)

internal val MessageQueue.isEmpty: Boolean
    get() = isEmpty()

internal val MessageQueue.size: Int
    get() = size()

internal fun MessageQueue.filter(timestamp: Long): List<BaseMessage> = removeOlderThan(timestamp)

internal val MessageChunk.latestTs: Long
    get() = endTs

internal val MessageChunk.isPrevSyncDone: Boolean
    get() = prevSyncDone

internal val MessageCacheUpsertResults.source: CollectionEventSource
    get() = collectionEventSource

internal val MessageCacheUpsertResults.hasChanges: Boolean
    get() = hasChanges()

internal val CacheResult.isChannelRefreshed: Boolean
    get() = channelRefreshed

internal fun shouldFetchMore(list: List<BaseMessage>, requestLimit: Int, endTs: Long): Boolean =
    shouldFillMore(list, requestLimit, endTs)

internal fun getOldestTs(messages: Collection<BaseMessage>): Long = computeOldestTs(messages)

internal fun getLatestTs(messages: Collection<BaseMessage>): Long = computeLatestTs(messages)
