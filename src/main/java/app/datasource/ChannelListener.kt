/*
 * Callbacks fired when a cached channel is changed or deleted.
 */
package app.datasource

import app.groupchannel.BaseChannel

internal interface ChannelListener {
    fun onChannelChanged(channel: BaseChannel)

    fun onChannelDeleted(channel: BaseChannel)
}
