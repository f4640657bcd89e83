/*
 * Callback that resets a group channel's message chunk when applied.
 */
package app.datasource

import app.groupchannel.GroupChannel

internal object ResetChunkAction : (GroupChannel) -> Unit {
    override fun invoke(channel: GroupChannel) {
        channel.resetMessageChunk()
    }
}
