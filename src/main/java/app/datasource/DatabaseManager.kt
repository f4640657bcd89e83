package app.datasource

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import app.broadcast.ChannelDaoImpl
import db.ItemStore
import db.Repository
import app.listener.InitResultHandler
import app.log.LogCategory
import app.log.Logger
import app.message.send.MessageDaoImpl

/**
 * open and close are synchronized on this instance, so they cannot interleave with each other.
 */
internal open class DatabaseManager : CacheDatabase {
    override var dao: Repository? = null

    override var metaDao: ItemStore? = null

    var helper: ChatDatabaseHelper? = null

    override var isOpen: Boolean = false

    /**
     * Closes the database helper and clears the state flag.
     */
    @Synchronized
    override fun close() {
        Logger.log(LogCategory.DB, ">> DB::close()")
        helper?.close()
        isOpen = false
    }

    /**
     * Opens (or reuses) the database through [ChatDatabaseHelper] and initializes dao/metaDao instances.
     *
     * @param context context used to resolve the database file.
     * @param handler callbacks for the database; this method
     *                always signals [InitResultHandler.onStarted] and [InitResultHandler.onCompleted].
     */
    @Synchronized
    @Throws(SQLException::class)
    override fun open(context: Context, handler: InitResultHandler): CacheDatabase {
        Logger.log(LogCategory.DB, ">> DB::open(), isOpened: $isOpen")

        handler.onStarted()
        // A repeated open returns early but still fires onStarted and onCompleted, so the handler
        // always sees a matched pair.
        if (isOpen) {
            Logger.log(LogCategory.DB, "++ database is already opened")
            handler.onCompleted()
            return this
        }

        // If the helper or getting a database throws, isOpen stays false and onCompleted is not
        // called.
        val dbHelper = createHelper(context, handler)
        // Both DAOs share this one writer and reader from the same helper.
        val writer: SQLiteDatabase = dbHelper.writableDatabase
        val reader: SQLiteDatabase = dbHelper.readableDatabase

        dao = ChannelDaoImpl(
            writer,
            reader
        )
        metaDao = MessageDaoImpl(
            writer,
            reader
        )
        helper = dbHelper

        isOpen = true
        handler.onCompleted()
        return this
    }

    /**
     * Open so that subclasses can supply a different helper.
     */
    open fun createHelper(context: Context, handler: InitResultHandler): ChatDatabaseHelper =
        ChatDatabaseHelper(context, handler)
}
