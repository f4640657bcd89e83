/*
 * Callback that resets a group channel's message chunk.
 */
package app.datasource

import app.groupchannel.GroupChannel

internal object ResetAllChunkAction : (GroupChannel) -> Unit {
    override fun invoke(channel: GroupChannel) {
        channel.resetMessageChunk()
    }
}
