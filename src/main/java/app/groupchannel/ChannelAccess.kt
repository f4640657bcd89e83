package app.groupchannel

/**
 * Feed channels run block on their wrapped GroupChannel; open channels return null without running
 * it.
 */
internal inline fun <T> BaseChannel.withChannelType(block: GroupChannel.() -> T): T? {
    return when (this.channelType) {
        ChannelType.GROUP -> (this as GroupChannel).block()
        ChannelType.FEED -> (this as FeedChannel).groupChannel.block()
        ChannelType.OPEN -> null
    }
}

/**
 * The same as [BaseChannel.withChannelType], with the channel and the block as arguments.
 */
@JvmName("withChannelTypeOf")
internal inline fun <T> withChannelType(channel: BaseChannel, block: (GroupChannel) -> T): T? =
    channel.withChannelType { block(this) }
