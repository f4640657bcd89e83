package command

import app.message.MessageEvent
import protocol.CommandType

/**
 * This represents the class corresponding to `MRCT` received command
 */
internal class MetaCounterCommand(payload: String) : ReceiveCommand(CommandType.MRCT, payload) {
    /**
     * The whole payload JSON is handed to MessageEvent.
     */
    val metaCounter: MessageEvent = MessageEvent(json)
}
