package command

import app.message.ReactionEvent
import protocol.CommandType

/**
 * This represents the class corresponding to `MRCT` received command
 */
internal class ReactionCommand(payload: String) : ReceiveCommand(CommandType.MRCT, payload) {
    /**
     * The whole payload JSON is handed to ReactionEvent.
     */
    val reactionEvent: ReactionEvent = ReactionEvent(json)
}
