/*
 * Builds the ThreadInfoUpdateEvent eagerly from the parsed payload at construction, so a malformed
 * event fails when the command is created. toString puts the event ahead of the base description.
 */
package command

import app.message.ThreadInfoUpdateEvent
import app.sdk.AppContext
import protocol.CommandType

/**
 * MTHD
 * Carries a thread info update event.
 */
internal class ThreadInfoCommand(context: AppContext, payload: String) :
    ReceiveCommand(CommandType.MTHD, payload) {
    val threadInfoUpdateEvent: ThreadInfoUpdateEvent = ThreadInfoUpdateEvent(context, json)

    override fun toString(): String {
        return "ReceivedThreadInfoCommand(threadInfoUpdateEvent=$threadInfoUpdateEvent) " + super.toString()
    }
}
