/*
 * Received FILE user message command, not cancelled on disconnection by default.
 */
package command

import protocol.CommandType

internal class FileCommand(
    payload: String,
    cancelOnSocketDisconnection: Boolean = false
) : UserMessageCommand(CommandType.FILE, payload, cancelOnSocketDisconnection)
