/*
 * Holds the critical-alert sound settings of an iOS push and converts them to and from JSON under
 * the keys name and volume.
 */
package app.message

import app.concurrency.getDoubleOrDefault
import app.concurrency.getStringOrDefault
import com.google.gson.JsonObject

/** Critical-alert settings of an iOS push: sound name and volume (0.0 to 1.0). */
data class AppleCriticalAlertOptions(val name: String = "default", val volume: Double = 1.0) {
    fun toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("name", name)
        addProperty("volume", volume)
    }

    companion object {
        /**
         * Missing keys fall back to the same defaults as the constructor.
         */
        fun fromJson(json: JsonObject): AppleCriticalAlertOptions =
            AppleCriticalAlertOptions(json.getStringOrDefault("name", "default"), json.getDoubleOrDefault("volume", 1.0))
    }
}
