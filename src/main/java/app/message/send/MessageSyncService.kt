/*
 * Contract for a service that runs message sync events, reports results to an optional listener,
 * and cancels or disposes syncs for channels.
 */
package app.message.send

import app.sync.BaseSync
import app.sync.MessageSyncResult
import app.sync.SyncEvent

internal interface MessageSyncService {
    fun disposeChannels(channelUrls: Collection<String>)

    fun startMessageSync()

    fun cancel()
    fun run(event: SyncEvent, listener: BaseSync.ResultListener<MessageSyncResult>? = null)
}
