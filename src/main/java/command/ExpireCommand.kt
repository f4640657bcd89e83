package command

import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import protocol.CommandType

/**
 * Represents the class corresponding to `EXPR` received command
 */
internal class ExpireCommand (payload: String) : ReceiveCommand(CommandType.EXPR, payload) {
    /**
     * A missing expires_in reads as 0, and a missing reason falls back to 400309.
     */
    val expiresIn: Long = json.getLongOrDefault("expires_in", 0L)
    val reason: Int = json.getIntOrDefault("reason", 400309)
}
