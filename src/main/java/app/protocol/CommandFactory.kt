/*
 * Parses one websocket line into a received command object. It dispatches on the four-character
 * prefix to the matching command class, which parses the rest of the line as its payload. It keeps
 * no state between lines, so lines can be parsed in any order. Some command types also get the app
 * context to parse with.
 */
package app.protocol

import app.sdk.AppContext
import app.user.CurrentUserManager
import command.DeliveryReceiptCommand
import command.ErrorCommand
import command.ExpireCommand
import command.ReceiveFileMessageEditCommand
import command.FileCommand
import command.LoginEvent
import command.ReceiveUserMessageEditCommand
import command.MemberCountCommand
import command.MessageCommand
import command.ReactionCommand
import command.PollCommand
import command.ReadStatusCommand
import command.ReceiveAdminEditCommand
import command.ReceiveAdminMessageCommand
import command.ReceiveBroadcastCommand
import command.ReceiveCommand
import command.ReceiveDeleteMessageCommand
import command.ReceiveEnterCommand
import command.ReceiveExitCommand
import command.ChannelEventCommand
import command.ThreadInfoCommand
import command.UserEventCommand
import command.VoteCommand
import app.log.Logger
import protocol.CommandType

/**
 * Turns one received websocket line ("MESG{...}") into its command: the first 4 characters name
 * the type and the rest is the JSON payload.
 */
internal class CommandFactory(
    private val appContext: AppContext,
    private val currentUserManager: CurrentUserManager
) {
    /**
     * Null for a line too short to hold a type, an unknown type, or a type with no received form.
     */
    fun createCommand(line: String): ReceiveCommand? {
        // A line such as "MES" cannot hold a four-character type, so it yields null before any
        // substring call.
        if (line.length < 4) return null
        // An unrecognised prefix is logged with the whole line and dropped.
        val type = CommandType.from(line.substring(0, 4)) ?: run {
            Logger.debug("Unknown command: $line")
            return null
        }
        // For the line MESG{"x":1}, the type is MESG and the payload is {"x":1}.
        val payload = line.substring(4)
        // The when lists every CommandType without an else, so a new type fails to compile until
        // it is mapped here.
        val command = when (type) {
            CommandType.LOGI -> LoginEvent.parse(appContext, payload)
            CommandType.MESG -> MessageCommand(payload)
            CommandType.FILE -> FileCommand(payload)
            CommandType.ADMM -> ReceiveAdminMessageCommand(payload)
            CommandType.BRDM -> ReceiveBroadcastCommand(payload)
            CommandType.MEDI -> ReceiveUserMessageEditCommand(payload)
            CommandType.FEDI -> ReceiveFileMessageEditCommand(payload)
            CommandType.AEDI -> ReceiveAdminEditCommand(payload)
            CommandType.READ -> ReadStatusCommand(appContext, payload)
            CommandType.DLVR -> DeliveryReceiptCommand(payload)
            CommandType.MCNT -> MemberCountCommand(payload)
            CommandType.MRCT -> ReactionCommand(payload)
            CommandType.USEV -> UserEventCommand(appContext, payload)
            CommandType.SYEV -> ChannelEventCommand(appContext, payload)
            CommandType.DELM -> ReceiveDeleteMessageCommand(payload)
            CommandType.MTHD -> ThreadInfoCommand(appContext, payload)
            CommandType.PEDI -> PollCommand(payload)
            CommandType.VOTE -> VoteCommand(payload)
            CommandType.EROR -> ErrorCommand(payload)
            CommandType.ENTR -> ReceiveEnterCommand(payload)
            CommandType.EXIT -> ReceiveExitCommand(payload)
            CommandType.EXPR -> ExpireCommand(payload)
            // These types are recognised but produce no command, so the caller gets null, just as
            // for an unknown type.
            CommandType.MACK, CommandType.TPST, CommandType.TPEN, CommandType.PING,
            CommandType.PONG, CommandType.UNRD -> null
        }
        // A reply that carries its id only as request_id is matched by that id.
        command?.syncRequestId()
        // The request id is synced before the command is returned, so the caller can match it at
        // once.
        return command
    }
}
