package command

import app.common.CommandType

/**
 * BRDM command, parsed the same way as a user message.
 */
internal class ReceiveBroadcastCommand(payload: String) : UserMessageCommand(CommandType.BRDM, payload)
