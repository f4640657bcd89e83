/*
 * Received MEDI edit command, with old values parsed by UpdateMessageCommand.
 */
package command

import protocol.CommandType

internal class ReceiveUserMessageEditCommand(payload: String) :
    UpdateMessageCommand(CommandType.MEDI, payload)
