/*
 * Binds the ADMM command type to UserMessageCommand, passing the payload through unchanged.
 */
package command

import protocol.CommandType

internal class ReceiveAdminMessageCommand(payload: String) : UserMessageCommand(CommandType.ADMM, payload)
