/*
 * Sync event that carries the message chunks fetched for a channel.
 */
package app.sync

import app.groupchannel.BaseChannel
import app.message.send.MessageChunk

internal class ChunkFetchEvent(
    channel: BaseChannel,
    trigger: SyncTrigger,
    val fetchedChunks: List<MessageChunk>,
) : SyncEvent(channel, trigger)
