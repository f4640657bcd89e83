/*
 * Base type for received user message commands; disconnection cancelling defaults off.
 */
package command

import protocol.CommandType

internal sealed class UserMessageCommand(
    type: CommandType,
    payload: String,
    cancelOnSocketDisconnection: Boolean = false
) : ReceiveCommand(type, payload, cancelOnSocketDisconnection)
