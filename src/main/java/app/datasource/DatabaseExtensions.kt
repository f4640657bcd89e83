/*
 * Transaction helpers for Android SQLite. The block's result is returned after the commit, and an
 * exception from the block propagates after the rollback.
 */
package app.datasource

import android.database.sqlite.SQLiteDatabase

// Runs the block in a transaction that is committed only when the block returns normally.
fun <T> SQLiteDatabase.transaction(runnable: () -> T): T {
    try {
        beginTransaction()
        val result = runnable.invoke()
        // If the block throws, this is skipped and endTransaction rolls the work back.
        setTransactionSuccessful()
        return result
    } finally {
        // Runs on success and on failure alike, ending the transaction begun above.
        endTransaction()
    }
}

/**
 * The same transaction, for callers that name the database instead of using it as receiver.
 */
fun <T> inTransaction(db: SQLiteDatabase, block: () -> T): T = db.transaction(block)
