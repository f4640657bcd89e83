/*
 * Builds the PING body, sending the active flag as 1 or 0 rather than as a boolean.
 */
package command

import com.google.gson.JsonObject
import protocol.CommandType

/**
 * Represents a ping command
 */
internal class PingCommand(private val active: Boolean) : SbCommand(CommandType.PING) {
    override fun buildBody(): JsonObject {
        val builder = JsonObject()
        builder.addProperty("active", if (active) 1 else 0)
        return builder
    }
}
