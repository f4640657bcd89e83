/*
 * Received MESG user message command, not cancelled on disconnection by default.
 */
package command

import protocol.CommandType

internal class MessageCommand(
    payload: String,
    cancelOnSocketDisconnection: Boolean = false,
) : UserMessageCommand(CommandType.MESG, payload, cancelOnSocketDisconnection)
