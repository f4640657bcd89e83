package command

import app.sdk.AppContext
import event.UserEvent
import protocol.CommandType

/**
 * This represents the class corresponding to `USEV` received command
 */
internal class UserEventCommand(context: AppContext, payload: String) : ReceiveCommand(CommandType.USEV, payload) {
    /**
     * Built once, when the command is created, from the full payload JSON.
     */
    val event: UserEvent = UserEvent(context, json)
}
