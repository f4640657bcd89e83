/*
 * Converts sizes in bytes, kilobytes or megabytes into bytes; each unit is 1024 times the one
 * before.
 */
package app.concurrency

enum class ByteUnit(private val bytes: Long) {
    BYTE(1L),
    KILOBYTE(1024L),
    MEGABYTE(1024L * 1024L);

    /** The size in bytes of value in this unit, e.g. MEGABYTE.toByte(2) is 2097152. */
    fun toByte(value: Number): Long = value.toLong() * bytes
}
