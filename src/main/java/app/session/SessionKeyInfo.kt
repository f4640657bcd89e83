/*
 * Pairs a session key with its services and converts them to and from a two-field JSON object,
 * storing the services as one comma-joined string of their values.
 */
package app.session

import app.concurrency.getStringOrNull
import com.google.gson.JsonObject
import app.model.ServiceType

class SessionKeyInfo(
    val sessionKey: String,
    val services: List<ServiceType>
) {
    fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty("session_key", sessionKey)
        json.addProperty("services", services.joinToString(",") { it.value })
        return json
    }

    companion object {
        /**
         * Returns null when either field is absent; service values that ServiceType.fromValue does
         * not recognise are dropped instead of failing the parse.
         */
        fun fromJson(json: JsonObject): SessionKeyInfo? {
            val sessionKey = json.getStringOrNull("session_key")
            val services =
                json.getStringOrNull("services")?.split(",")?.mapNotNull { ServiceType.fromValue(it) }
            if (sessionKey != null && services != null) {
                return SessionKeyInfo(sessionKey, services)
            }
            return null
        }
    }
}
