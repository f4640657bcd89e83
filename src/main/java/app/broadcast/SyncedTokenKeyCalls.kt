package app.broadcast

import groupchannel.ChannelSortOrder

/** The preference key of the channel sync token of [order], in call form. */
internal fun syncedTokenKey(order: ChannelSortOrder): String = order.syncedTokenKey
