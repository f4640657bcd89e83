/*
 * Builds message objects from JSON payloads, received commands and send parameters, choosing
 * UserMessage, SingleFileMessage, MultipleFilesMessage or AdminMessage by message type. JSON and
 * command input runs through createFromJson or createFromCommand, then createFromType, then
 * createFromMessageType. A missing or unrecognized type string ends that chain with null, but
 * createFromMessageType itself always returns a message. The extension functions hand their
 * receiver to the matching constructor, either to build an outgoing message from create params or
 * to copy an existing message into a target channel.
 */
package app.message

import app.broadcast.ChannelManager
import app.command.Command
import app.core.BaseCommand
import app.concurrency.getArrayOrNull
import app.concurrency.getBooleanOrDefault
import app.concurrency.getStringOrNull
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.log.Logger
import app.message.send.MessageType
import app.sdk.AppContext
import app.config.FileMessageCreateParams
import app.config.MultipleFilesMessageCreateParams
import app.config.UserMessageCreateParams
import command.ReceiveCommand
import com.google.gson.JsonObject

internal class MessageFactories {

    companion object MessageFactory {
        /**
         * Returns the companion object itself, so callers get the same object either way.
         */
        val instance: MessageFactory get() = this
        /**
         * create Message from JSON
         */
        fun createFromJson(
            context: AppContext,
            channelManager: ChannelManager,
            obj: JsonObject,
            channelUrl: String,
            channelType: ChannelType?
        ): BaseMessage? {
            // The caller's JsonObject is changed in place: channel_url and channel_type are
            // written before parsing so the message constructors can read them. A null channelType
            // falls back to GROUP's value.
            obj.addProperty("channel_url", channelUrl)
            obj.addProperty("channel_type", channelType?.value ?: ChannelType.GROUP.value)

            val msgType = getStringOrNull(obj, "type")
            // A missing "type" is logged and gives null, but the channel properties above have
            // already been added to obj by then.
            if (msgType == null) {
                Logger.d("createMessage() with unknown message type : $obj")
                return null
            }
            return createFromType(context, channelManager, msgType, obj)
        }

        fun createFromCommand(
            context: AppContext,
            channelManager: ChannelManager,
            command: BaseCommand?
        ): BaseMessage? {
            // Any other command, including null, gives null.
            if (command !is ReceiveCommand) {
                // unexpected
                return null
            }

            // The enum name of the command type is used as the type string, so it goes through the
            // same MessageType.fromValue lookup as JSON input.
            val message: BaseMessage? =
                createFromType(context, channelManager, command.commandType.name, command.json)
            if (message != null) {
                // Messages built from received commands are marked SUCCEEDED.
                message.sendingStatus = SendingStatus.SUCCEEDED
                return message
            }
            return null
        }

        /**
         * create Message from Type(USER_MESSAGE, FILE_MESSAGE, ADMIN_MESSAGE)
         */
        fun createFromType(
            context: AppContext,
            channelManager: ChannelManager,
            messageType: String,
            obj: JsonObject
        ): BaseMessage? {
            val type = MessageType.fromValue(messageType)
            // Unrecognized type strings are logged and dropped with null, so callers must handle a
            // missing message.
            if (type == null) {
                Logger.d("Discard a command: $messageType")
                return null
            }
            return createFromMessageType(context, channelManager, type, obj)
        }

        /**
         * create Message from Message Type(USER_MESSAGE, FILE_MESSAGE, ADMIN_MESSAGE)
         */
        fun createFromMessageType(
            context: AppContext,
            channelManager: ChannelManager,
            messageType: MessageType,
            obj: JsonObject
        ): BaseMessage {
            // With no else branch, this when expression compiles only if these three cases cover
            // every MessageType value.
            return when (messageType) {
                MessageType.USER_MESSAGE -> {
                    UserMessage(context, channelManager, obj)
                }

                MessageType.FILE_MESSAGE -> {
                    // Two or more "files" entries, or the explicit flag, select
                    // MultipleFilesMessage. For example, one entry without the flag, or no array
                    // at all, gives SingleFileMessage.
                    val hasMultipleFiles = obj.getArrayOrNull("files")?.size()?.let { it >= 2 } ?: false
                    // The flag counts as false when the key is absent.
                    val isMultipleFiles = obj.getBooleanOrDefault("is_multiple_files_message", false)

                    if (hasMultipleFiles || isMultipleFiles) {
                        MultipleFilesMessage(context, channelManager, obj)
                    } else {
                        SingleFileMessage(context, channelManager, obj)
                    }
                }

                MessageType.ADMIN_MESSAGE -> {
                    AdminMessage(context, channelManager, obj)
                }
            }
        }

        /**
         * create Message for sending : build preview message
         */
        fun UserMessageCreateParams.createUserMessage(context: AppContext, channelManager: ChannelManager, channel: BaseChannel): UserMessage {
            return UserMessage(context, channelManager, channel, this)
        }

        fun MultipleFilesMessageCreateParams.createMultipleFilesMessage(context: AppContext, channelManager: ChannelManager, channel: BaseChannel): MultipleFilesMessage {
            return MultipleFilesMessage(context, channelManager, channel, this)
        }

        fun FileMessageCreateParams.createFileMessage(context: AppContext, channelManager: ChannelManager, channel: BaseChannel): SingleFileMessage {
            return SingleFileMessage(context, channelManager, channel, this)
        }

        /**
         * copy Message to the target channel
         */
        fun UserMessage.copyUserMessage(context: AppContext, channelManager: ChannelManager, targetChannel: BaseChannel): UserMessage {
            // Uses the copy constructor, which takes the source message together with the target
            // channel.
            return UserMessage(context, channelManager, targetChannel, this)
        }

        fun SingleFileMessage.copyFileMessage(context: AppContext, channelManager: ChannelManager, targetChannel: BaseChannel): SingleFileMessage {
            return SingleFileMessage(context, channelManager, targetChannel, this)
        }
    }
}
