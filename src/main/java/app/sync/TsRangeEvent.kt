/*
 * Sync event that carries a timestamp range from fromTs to toTs.
 */
package app.sync

import app.groupchannel.BaseChannel

internal class TsRangeEvent(
    channel: BaseChannel,
    trigger: SyncTrigger,
    val fromTs: Long,
    val toTs: Long,
) : SyncEvent(channel, trigger)
