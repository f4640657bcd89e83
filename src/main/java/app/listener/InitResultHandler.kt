/*
 * Receives callbacks about opening the cache database. Every method has a default, so an
 * implementer overrides only what it needs, including the file name and version.
 */
package app.listener

import app.datasource.DatabaseFileManager

/**
 * Told about the opening of the local cache database when the SDK is initialised; it also names
 * the database file and its schema version.
 */
interface InitResultHandler {
    fun onStarted() {}

    fun onCompleted() {}

    fun onCreate() {}

    fun onOpened() {}

    fun onUpgrade(oldVersion: Int, newVersion: Int) {}

    fun databaseName(): String = DatabaseFileManager.DATABASE_NAME

    /**
     * 4006 is the first version that ChatDatabaseHelper.onUpgrade leaves as it is.
     */
    fun databaseVersion(): Int = 4006
}
