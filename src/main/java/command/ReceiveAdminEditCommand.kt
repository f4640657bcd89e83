/*
 * Binds the AEDI command type to UpdateMessageCommand, passing the payload through unchanged.
 */
package command

import protocol.CommandType

internal class ReceiveAdminEditCommand(payload: String) : UpdateMessageCommand(CommandType.AEDI, payload)
