/*
 * Small channel helpers for the message and sync code.
 */
package app.message.send

import app.groupchannel.BaseChannel
import app.groupchannel.withChannelType

// The forms in which the message and sync code reads channels.

/** A super (broadcast) group channel; open channels are not. */
internal val BaseChannel.isSuper: Boolean get() = withChannelType { it.isSuper } ?: false

/**
 * The runtime class's simple name comes first, followed by the channel url and type.
 */
internal fun BaseChannel.toLogString(): String = "${javaClass.simpleName}(url='$url', type=$channelType)"
