package app.message.send

import app.sync.BaseSync
import app.sync.MessageSyncResult
import app.sync.SyncEvent

interface MessageSyncService {
    fun deleteMessagesByIds(ids: Collection<String>)

    fun clearMessages()
    fun cancel()
    /**
     * The listener is optional and defaults to null.
     */
    fun run(event: SyncEvent, listener: BaseSync.ResultListener<MessageSyncResult>? = null)
}
