/*
 * Reads the code and message from an EROR payload, defaulting them to 0 and "", and builds the
 * matching SendbirdException once at construction.
 */
package command

import app.concurrency.getIntOrDefault
import app.concurrency.getStringOrDefault
import app.error.SendbirdException
import protocol.CommandType

internal class ErrorCommand(payload: String) : ReceiveCommand(CommandType.EROR, payload) {
    val code = json.getIntOrDefault(key = "code", defaultValue = 0)
    val message = json.getStringOrDefault(key = "message", defaultValue = "")

    val exception = SendbirdException(message, code)
}
