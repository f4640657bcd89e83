/*
 * Reduces primitive values to Int hash codes so hashAll can fold any mix of values and nulls into
 * one ordered combined hash.
 */
package app.concurrency

internal object HashCodes {
    fun hashLong(value: Long): Int {
        // Folds the high 32 bits into the low ones so both halves count, for example 1L shl 32
        // gives 1.
        return (value xor (value ushr 32)).toInt()
    }

    fun hashDouble(value: Double): Int {
        // Uses raw bits, so 0.0 and -0.0, or differing NaN bit patterns, hash differently.
        return hashLong(java.lang.Double.doubleToRawLongBits(value))
    }

    // Combines the hashes of all parts, starting from 17 and multiplying by 31.
    @JvmStatic
    fun hashAll(vararg parts: Any?): Int {
        var result = 17
        for (part in parts) {
            // A null part adds 0 but still shifts the running total by 31.
            result = 31 * result + if (part == null) 0 else hashOf(part)
        }
        return result
    }

    fun hashOf(value: Any): Int {
        return when (value) {
            is Double -> hashDouble(value)
            is Float -> java.lang.Float.floatToRawIntBits(value)
            is Long -> hashLong(value)
            is Int -> value
            is Boolean -> if (value) 1231 else 1237
            else -> value.hashCode()
        }
    }
}
