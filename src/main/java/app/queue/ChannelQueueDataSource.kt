/*
 * Maps a channel event handler to its cached channel, or to null when none is cached.
 */
package app.queue

import app.broadcast.ChannelEventHandler
import app.groupchannel.BaseChannel

/**
 * Looks up the cached channel that a channel handler stands for.
 */
internal interface ChannelQueueDataSource {
    fun getChannelInfo(handler: ChannelEventHandler): BaseChannel?
}
