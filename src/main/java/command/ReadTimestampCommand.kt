package command

import app.concurrency.getLongOrDefault
import protocol.CommandType

/**
 * This represents the class corresponding to `READ` received command
 */
internal class ReadTimestampCommand(payload: String) : ReceiveCommand(CommandType.READ, payload) {
    /**
     * A missing ts reads as 0 instead of failing.
     */
    val timestamp: Long = json.getLongOrDefault("ts", 0)
}
