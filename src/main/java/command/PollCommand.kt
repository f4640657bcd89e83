/*
 * Reads the "poll" object from a received PEDI payload into a nullable JsonObject.
 */
package command

import app.concurrency.getObjectOrNull
import com.google.gson.JsonObject
import protocol.CommandType

/**
 * Represents a poll command received
 */
internal class PollCommand(payload: String) : ReceiveCommand(CommandType.PEDI, payload) {
    val poll: JsonObject? = json.getObjectOrNull("poll")
}
