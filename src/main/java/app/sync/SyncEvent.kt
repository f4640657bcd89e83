/*
 * Base for sync events: the channel involved and what triggered it.
 */
package app.sync

import app.groupchannel.BaseChannel

internal abstract class SyncEvent(
    val channel: BaseChannel,
    val trigger: SyncTrigger,
)
