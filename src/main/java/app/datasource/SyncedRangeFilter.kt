/*
 * Applies a stored synced range to a channel by building a MessageChunk from oldest, latest and
 * prevDone, and returns updateMessageChunk's result.
 */
package app.datasource

import app.groupchannel.GroupChannel
import app.message.send.MessageChunk

internal class SyncedRangeFilter(
    val oldest: Long,
    val latest: Long,
    val prevDone: Boolean
) : (GroupChannel) -> Boolean {

    override fun invoke(groupChannel: GroupChannel): Boolean {
        return groupChannel.updateMessageChunk(
            MessageChunk(
                oldest,
                latest,
                prevDone
            )
        )
    }
}
