package app.message.send

import app.concurrency.Response
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.withChannelType

// The forms in which the message and sync code reads channels and responses.

internal val BaseChannel.isSyncRequired: Boolean get() = isSyncRequired()

internal val BaseChannel.isOpenChannel: Boolean get() = isOpenChannel()

/** A super (broadcast) group channel; open channels are not. */
internal val BaseChannel.isSuper: Boolean get() = withChannelType { it.isSuper } ?: false

internal fun BaseChannel.toLogString(): String = "${javaClass.simpleName}(url='$url', type=$channelType)"

internal val Response.Failure.value: SendbirdException get() = error
