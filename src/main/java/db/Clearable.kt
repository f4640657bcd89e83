/*
 * Single-method contract for types whose stored contents can be cleared.
 */
package db

interface Clearable {
    fun clear()
}
