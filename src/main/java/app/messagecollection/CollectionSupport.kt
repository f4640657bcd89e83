/*
 * Thin wrappers that let the collection code call the channel manager, the message queue and the
 * timestamp helpers under other names; each one forwards its arguments unchanged.
 */
package app.messagecollection

import app.broadcast.ChannelManager
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.message.BaseMessage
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

internal val MessageQueue.isEmpty: Boolean
    get() = isEmpty()

internal val MessageCacheUpsertResults.source: CollectionEventSource
    get() = collectionEventSource

/**
 * An empty collection gives Long.MAX_VALUE here, while getLatestTs gives 0.
 */
internal fun getOldestTs(messages: Collection<BaseMessage>): Long = computeOldestTs(messages)

internal fun getLatestTs(messages: Collection<BaseMessage>): Long = computeLatestTs(messages)
