package app.groupchannel

import app.constant.ConnectionState

/** Open channels can be (re-)entered only over an open connection. */
internal fun ConnectionState.canEnterChannels(): Boolean = this == ConnectionState.OPEN
