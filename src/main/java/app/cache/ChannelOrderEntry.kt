package app.cache

import app.groupchannel.GroupChannel

/**
 * A channel with the number of its cached messages, as sorted by [CacheOrder].
 */
data class ChannelOrderEntry(val channel: GroupChannel, val messageCount: Int)
