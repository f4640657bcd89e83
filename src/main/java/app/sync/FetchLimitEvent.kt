/*
 * Sync event that carries a timestamp with a limit and a count, each defaulting to 1.
 */
package app.sync

import app.groupchannel.BaseChannel

internal class FetchLimitEvent(
    channel: BaseChannel,
    trigger: SyncTrigger,
    val ts: Long,
    val limit: Int = 1,
    val count: Int = 1,
) : SyncEvent(channel, trigger)
