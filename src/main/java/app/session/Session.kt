/*
 * Holds one user's current session key and its services, and persists every accepted key through
 * SessionKeyPrefs. A new key is refused when it would lower the highest service weight already
 * held. create seeds a session from whatever the prefs have saved for the user.
 */
package app.session

import app.log.Logger
import app.model.ServiceType

data class Session(
    val userId: String,
    var sessionKeyInfo: SessionKeyInfo?,
    private val sessionKeyPrefs: SessionKeyPrefs
) {

    val services: List<ServiceType>
        get() = sessionKeyInfo?.services ?: emptyList()

    val sessionKey: String?
        get() = sessionKeyInfo?.sessionKey

    @Synchronized
    fun setSessionKey(
        sessionKeyInfo: SessionKeyInfo
    ): Boolean {
        Logger.debug(">> Session::setSessionKey(), current service=" + this.sessionKeyInfo?.services.toString() + ", new service=" + sessionKeyInfo.services)
        // Example: if the held services top out at weight 3 and the new set tops out at 2, this
        // returns false and keeps the old key. Equal weights, no current key or an empty current
        // service list all let the update through.
        val currentWeight = this.sessionKeyInfo?.services?.maxOfOrNull { it.weight }
        if (currentWeight != null) {
            // an empty new service list does not block the update
            val newWeight = sessionKeyInfo.services.maxOfOrNull { it.weight }
            if (newWeight != null && currentWeight > newWeight) {
                Logger.debug("Current service priority is higher than new one. Skip setting session key.")
                return false
            }
        }

        this.sessionKeyInfo = sessionKeyInfo
        sessionKeyPrefs.saveSessionKey(userId, sessionKeyInfo)
        return true
    }

    companion object {
        fun create(userId: String, sessionKeyPrefs: SessionKeyPrefs): Session {
            val loadedKey = sessionKeyPrefs.loadSessionKey(userId)
            val info = loadedKey?.let {
                SessionKeyInfo(it.sessionKey, it.services)
            }
            return Session(userId, info, sessionKeyPrefs)
        }
    }
}
