/*
 * Holds the JsonObject handed over by ReceiveCommand, shared rather than copied; only toString is
 * defined.
 */
package command

import app.core.BaseCommand
import com.google.gson.JsonObject

class ReceiveUnreadCountCommand(val json: JsonObject) : BaseCommand {
    override fun toString(): String {
        return "ReceiveUnreadCountCommand(json=$json)"
    }
}
