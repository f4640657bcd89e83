package command

import protocol.CommandType

/**
 * This represents the class corresponding to `VOTE` received command
 */
internal class VoteCommand(payload: String) : ReceiveCommand(CommandType.VOTE, payload)
