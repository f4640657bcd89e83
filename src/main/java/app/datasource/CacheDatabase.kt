package app.datasource

import android.content.Context
import app.listener.InitResultHandler
import db.ItemStore
import db.Repository

/**
 * Storage handle; open returns a CacheDatabase for the given context and handler.
 */
internal interface CacheDatabase {
    val dao: Repository?
    val metaDao: ItemStore?
    val isOpen: Boolean
    fun close()
    fun open(context: Context, handler: InitResultHandler): CacheDatabase
}
