package app.datasource

import android.content.Context
import app.handler.MessageHandler
import db.ItemStore
import db.Repository

/**
 * Storage handle; open2 returns a CacheDatabase for the given context and handler.
 */
interface CacheDatabase {
    fun getDao(): Repository
    fun getMetaDao(): ItemStore
    fun isOpen(): Boolean
    fun close()
    fun open2(context: Context, handler: MessageHandler): CacheDatabase
}
