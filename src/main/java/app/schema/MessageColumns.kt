/*
 * Supplies the column projection for message and channel queries, where null selects every column.
 */
package app.schema

/**
 * The columns that a message or channel row is read with. Rows are read back whole (the serialized
 * data and, for channels, the synced range), so the projection is null: every column.
 */
object MessageColumns {
    fun projection(): Array<String>? = null
}
