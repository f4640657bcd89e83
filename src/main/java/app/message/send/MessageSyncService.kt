package app.message.send

import app.sync.BaseSync
import app.sync.MessageSyncResult
import app.sync.SyncEvent

internal interface MessageSyncService {
    fun deleteMessagesByIds(ids: Collection<String>)

    fun clearMessages()

    /** Starts the sync workers (clearMessages starts them after the cache was trimmed). */
    fun startMessageSync() = clearMessages()

    fun cancel()
    /**
     * The listener is optional and defaults to null.
     */
    fun run(event: SyncEvent, listener: BaseSync.ResultListener<MessageSyncResult>? = null)
}
