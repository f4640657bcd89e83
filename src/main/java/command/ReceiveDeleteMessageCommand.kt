/*
 * Reads msg_id from the parsed payload as a nullable Long and prefixes it to the base toString.
 */
package command

import protocol.CommandType
import app.concurrency.getLongOrNull

class ReceiveDeleteMessageCommand(payload: String) : ReceiveCommand(CommandType.DELM, payload) {
    val messageId = json.getLongOrNull("msg_id")
    override fun toString(): String =
        "ReceivedDeleteMessageCommand(messageId=$messageId) ${super.toString()}"
}
