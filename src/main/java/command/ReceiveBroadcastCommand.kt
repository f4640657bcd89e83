/*
 * Binds the BRDM command type to UserMessageCommand, passing the payload through unchanged.
 */
package command

import protocol.CommandType

internal class ReceiveBroadcastCommand(payload: String) : UserMessageCommand(CommandType.BRDM, payload)
