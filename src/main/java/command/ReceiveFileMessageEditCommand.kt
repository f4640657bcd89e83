/*
 * Received FEDI edit command, with old values parsed by UpdateMessageCommand.
 */
package command

import protocol.CommandType

internal class ReceiveFileMessageEditCommand(payload: String) :
    UpdateMessageCommand(CommandType.FEDI, payload)
