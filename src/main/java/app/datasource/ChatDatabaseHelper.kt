/*
 * Owns the SQLite schema for cached channels and messages, and forwards each lifecycle step to the
 * InitResultHandler. SQLiteOpenHelper calls onConfigure first, then onCreate for a new file or
 * onUpgrade when the stored version is lower than the handler's, then onOpen. The handler supplies
 * both the file name and the version, so the version it reports decides which of these paths runs.
 * Upgrades from below 4005 drop and rebuild both tables; upgrades from 4005 add one column and
 * clear feed messages.
 */
package app.datasource

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.datasource.CacheInfo
import app.groupchannel.ChannelType
import app.listener.InitResultHandler
import app.log.LogCategory
import app.log.Logger

/**
 * The helper gets the application context rather than the caller's context, and the null argument
 * selects the default cursor factory.
 */
internal open class ChatDatabaseHelper(
    context: Context,
    val handler: InitResultHandler
) : SQLiteOpenHelper(
    context.applicationContext,
    handler.databaseName(),
    null,
    handler.databaseVersion()
) {

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        Logger.log(LogCategory.DB, ">> SendbirdDataBaseHelper::onConfigure()")
        // This runs before onCreate, onUpgrade and onOpen, so the journal mode is already set
        // before any schema statement executes.
        db.disableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        Logger.log(LogCategory.DB, ">> SendbirdDataBaseHelper::onCreate()")
        // The handler is notified before either table exists.
        handler.onCreate()
        // channel_url alone is the primary key, so each channel has at most one row; created_at,
        // channel_name and last_message_ts are the columns that the sort clauses order by.
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
        // Rows are keyed by channel_url, message_id and request_id together, so two rows may share
        // a message_id when their request_id differs.
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        Logger.log(LogCategory.DB, ">> SendbirdDataBaseHelper::onOpen()")
        handler.onOpened()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.log(
            LogCategory.DB,
            ">> SendbirdDataBaseHelper::onUpgrade oldVersion=$oldVersion, newVersion=$newVersion"
        )
        handler.onUpgrade(oldVersion, newVersion)
        // Versions before 4005 are rebuilt from scratch; 4005 only needs the new column.
        when {
            // The branches are tested in order. An old version of 4003 only rebuilds, because the
            // new message table already has notification_message_status. A version of 4005 takes
            // the second branch, and a version of 4006 or higher runs neither.
            oldVersion < 4005 -> db.recreateTables()
            oldVersion < 4006 -> {
                db.addNotificationStatusColumn()
                // This removes every stored message whose channel_type equals the feed type value
                // and leaves rows of other channel types untouched.
                db.deleteFeedMessages()
            }
        }
    }

    private fun SQLiteDatabase.recreateTables() {
        execSQL("DROP TABLE IF EXISTS sendbird_channel_table")
        execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")

        execSQL("DROP TABLE IF EXISTS sendbird_message_table;")
        execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")
        // This runs only on the rebuild path, after both tables have been dropped and created
        // empty.
        CacheInfo.reset()
    }

    private fun SQLiteDatabase.deleteFeedMessages() {
        delete(
            "sendbird_message_table",
            "channel_type = '${ChannelType.FEED.value}'",
            null
        )
    }

    private fun SQLiteDatabase.addNotificationStatusColumn() {
        // SQLite rejects adding a column that already exists. The rebuild path never reaches this
        // call, because its CREATE statement already includes the column.
        execSQL("ALTER TABLE sendbird_message_table ADD notification_message_status TEXT DEFAULT 'NONE'")
    }
}
