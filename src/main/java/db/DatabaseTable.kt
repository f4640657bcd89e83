/*
 * Gives subclasses thin helpers over two SQLiteDatabase handles, with the table name passed on
 * each call: inserts, updates and deletes go through writer, while query and count go through
 * reader. formatArgs quotes each value's string form inside parentheses, so [1, null] becomes
 * ("1","null").
 */
package db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class DatabaseTable<T> constructor(val writer: SQLiteDatabase, val reader: SQLiteDatabase) {
    companion object {
        // Formats the values as a parenthesized, comma-separated list of quoted strings.
        fun formatArgs(args: List<Any?>): String = args.joinToString(",", "(", ")") { "\"$it\"" }
    }

    /**
     * insertOrThrow raises an SQLException on failure instead of returning -1.
     */
    fun insert(tableName: String, values: ContentValues?): Long = writer.insertOrThrow(tableName, null, values)
    fun query(tableName: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?, orderBy: String?): Cursor =
        reader!!.query(tableName, columns, selection, selectionArgs, null, null, orderBy)
    fun update(tableName: String, values: ContentValues, where: String?, whereArgs: Array<String>?): Int =
        writer.updateWithOnConflict(tableName, values, where, whereArgs, SQLiteDatabase.CONFLICT_IGNORE)
    /**
     * CONFLICT_REPLACE removes rows that clash on a unique key before inserting the new row.
     */
    fun insertOrReplace(tableName: String, values: ContentValues): Long = writer.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    fun count(tableName: String, where: String?, whereArgs: Array<String>?): Int {
        val cursor = if(null == where) reader!!.rawQuery("SELECT COUNT(*) FROM $tableName",null)
        else reader!!.rawQuery("SELECT COUNT(*) FROM $tableName WHERE $where", whereArgs)
        // Returns 0 when the cursor has no first row, and use closes the cursor afterwards.
        return cursor?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0
    }

    fun delete(tableName: String, where: String?, whereArgs: Array<String>?): Int = writer.delete(tableName, where, whereArgs)
}
