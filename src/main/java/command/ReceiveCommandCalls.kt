package command

import protocol.CommandType

/** The type of a received command, in the call form of its readers. */
fun ReceiveCommand.getCommandType(): CommandType = commandType
