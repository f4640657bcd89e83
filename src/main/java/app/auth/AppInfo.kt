/*
 * Reads the app settings from a login reply, with no services and stats off when the keys are
 * missing.
 */
package app.auth

import app.concurrency.getBooleanOrDefault
import app.concurrency.getStringListOrDefault
import com.google.gson.JsonObject

/**
 * The application's settings sent with a login ("app_info"): the services the app may use and
 * whether usage stats are uploaded.
 */
class AppInfo(json: JsonObject) {
    val services: List<String> = json.getStringListOrDefault("services", emptyList())
    /**
     * Stats stay off unless use_stats is present and true.
     */
    val isEnabled: Boolean = json.getBooleanOrDefault("use_stats", false)

    override fun toString(): String = "AppInfo(services=$services, isEnabled=$isEnabled)"
}
