package app.datasource

import android.content.Context
import app.log.Logger

/**
 * The file name is fixed here. A missing file reports size 0, because File.length returns 0 when
 * the file is absent.
 */
internal object DatabaseFileManager {
    const val DATABASE_NAME = "sendbird_master.db"

    /**
     * Returns the size in bytes of the database file.
     */
    fun getDatabaseSize(context: Context): Long =
        context.getDatabasePath(DATABASE_NAME).length()

    /**
     * Deletes the SQLite database file.
     *
     * @return `true` when the file does not exist or was removed; `false` if removal fails.
     */
    fun deleteDatabase(context: Context): Boolean {
        Logger.print("deleteDatabase()")
        val dbFile = context.getDatabasePath(DATABASE_NAME)

        // A missing file counts as success, so repeated calls keep returning true.
        return if (dbFile.exists()) {
            Logger.print("deleteDatabase() dbFile exists")
            dbFile.delete()
        } else {
            Logger.print("deleteDatabase() dbFile doesn't exist")
            true
        }
    }
}
