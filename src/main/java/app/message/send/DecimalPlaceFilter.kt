/*
 * Parses a message filter that names a field by key and the number of decimal places its Double
 * value keeps.
 */
package app.message.send

import app.concurrency.getIntOrNull
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

internal class DecimalPlaceFilter(
    val key: String,
    val decimalPlace: Int
) : MessageFilter<Double> {
    companion object {
        /**
         * Returns null when "key" or "decimal_place" is missing.
         */
        fun fromJson(obj: JsonObject): DecimalPlaceFilter? {
            val key = obj.getStringOrNull("key") ?: return null
            val decimalPlace = obj.getIntOrNull("decimal_place") ?: return null
            return DecimalPlaceFilter(key, decimalPlace)
        }
    }
}
