package command

import app.groupchannel.ReadStatus
import app.sdk.AppContext
import protocol.CommandType

/**
 * Represents the class corresponding to `READ` received command
 */
internal class ReadStatusCommand(context: AppContext, payload: String) : ReceiveCommand(CommandType.READ, payload) {
    /**
     * Parsed once, when the command is created, from the payload JSON and the context.
     */
    val info: ReadStatus? = ReadStatus.fromJson(context, json)
}
