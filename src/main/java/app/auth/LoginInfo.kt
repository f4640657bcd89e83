/*
 * Parses a successful login reply into typed fields at construction. Every field reads the same
 * JSON object, and most fall back to a default when their key is missing. The session key, the
 * services and the app settings together describe what the session may use.
 */
package app.auth

import app.concurrency.getObjectOrDefault
import app.concurrency.getStringListOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.model.ServiceType
import app.sdk.AppContext
import app.user.CurrentUser
import com.google.gson.JsonObject
import presence.Presence
import stats.StatConfig

/**
 * What a successful login answers (a LOGI or a session key call): the user, the session key with
 * the services it is valid for, and the application's settings.
 */
class LoginInfo(context: AppContext, json: JsonObject) {
    /**
     * An empty string when user_id is absent.
     */
    val userId: String = json.getStringOrDefault("user_id", "")
    val currentUser: CurrentUser = CurrentUser(context, json)
    val sessionKey: String? = json.getStringOrNull("key")
    /**
     * mapNotNull drops unknown service names. A missing services key gives
     * ServiceType.defaultList(), while a list made only of unknown names gives an empty
     * collection.
     */
    val services: Collection<ServiceType> =
        json.getStringListOrNull("services")?.mapNotNull { ServiceType.fromValue(it) } ?: ServiceType.defaultList()
    /**
     * A missing app_info is read as an empty object, so AppInfo falls back to its own defaults.
     */
    val appInfo: AppInfo = AppInfo(json.getObjectOrDefault("app_info", JsonObject()))
    val presence: Presence = Presence(json)

    /** Per stat type ("daily", "realtime", ...), as "stat_configs" names them. */
    internal val statConfigs: Map<String, StatConfig> =
        json.getObjectOrDefault("stat_configs", JsonObject()).entrySet()
            .filter { it.value.isJsonObject }
            .associate { it.key to StatConfig(it.value.asJsonObject) }

    override fun toString(): String = "LoginInfo(userId='$userId', services=$services, appInfo=$appInfo)"
}
