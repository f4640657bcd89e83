package command

import app.common.CommandType

/**
 * AEDI command. Its fields come from UpdateMessageCommand.
 */
class ReceiveAdminEditCommand(payload: String) : UpdateMessageCommand(CommandType.AEDI, payload)
