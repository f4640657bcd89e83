/*
 * Builds the LOGI body, sending a null token as JSON null and expiring_session as 1 or 0.
 * isCancelOnSocketDisconnection returns persistent, which is always true.
 */
package command

import com.google.gson.JsonObject
import protocol.CommandType

internal class LoginCommand(val token: String?, val expiringSession: Boolean) :
    SbCommand(CommandType.LOGI) {
    val persistent = true

    override fun buildBody(): JsonObject {
        return JsonObject().apply {
            addProperty("token", token)
            addProperty("expiring_session", if (expiringSession) 1 else 0)
        }
    }

    override fun isCancelOnSocketDisconnection(): Boolean = persistent
}
