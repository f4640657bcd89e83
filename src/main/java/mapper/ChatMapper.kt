/*
 * Flattens SDK objects into HashMaps keyed by camelCase names. Every message passes through toMap,
 * whether it comes alone, in a list or as a channel's last message, so a field added there appears
 * in all of them. Enum values are sent as their name strings, and nested users and thread info
 * become small maps of their own.
 */
package mapper

import app.groupchannel.GroupChannel
import app.message.BaseMessage
import app.message.SingleFileMessage
import app.message.ReactionEvent
import app.message.UserMessage

/**
 * Turns channels, messages and reaction events into the maps that the Dart side receives over
 * the method channel (replies and invokeMethod events). Only plain values, lists and maps go in.
 */
object ChatMapper {
    fun toChannelMap(channel: GroupChannel): HashMap<String, Any?> = hashMapOf(
        "channelUrl" to channel.url,
        "name" to channel.name,
        "customType" to (channel.customType ?: ""),
        "coverUrl" to channel.coverUrl,
        "data" to channel.data,
        "createdAt" to channel.createdAt,
        "memberCount" to channel.memberCount,
        "unreadMessageCount" to channel.unreadMessageCount,
        "lastMessage" to channel.lastMessage?.let { toMap(it) },
    )

    fun toMessageMaps(messages: List<BaseMessage>): List<HashMap<String, Any?>> = messages.map { toMap(it) }

    /**
     * Same result as toMessageMaps; both names end in toMap.
     */
    fun toMapList(messages: List<BaseMessage>): List<HashMap<String, Any?>> = toMessageMaps(messages)

    /**
     * Common fields of every message, plus "translations" for a user message and the file fields
     * for a file message. Meta arrays (sub-channel links, block flags, reactions) go as
     * {key: values}.
     */
    fun toMap(message: BaseMessage): HashMap<String, Any?> {
        val map = hashMapOf<String, Any?>(
            "messageId" to message.messageId,
            "requestId" to message.requestId,
            "channelUrl" to message.channelUrl,
            "message" to message.message,
            "customType" to message.customType,
            "data" to message.data,
            "createdAt" to message.createdAt,
            "updatedAt" to message.updatedAt,
            "sendingStatus" to message.sendingStatus.name,
            "parentMessageId" to message.parentMessageId,
            "isReplyToChannel" to message.isReplyToChannel,
            "sender" to message.sender?.let {
                // profileImageUrl is sent under the key "profileUrl"; a null sender gives a null
                // "sender" entry.
                hashMapOf("userId" to it.userId, "nickname" to it.nickname, "profileUrl" to it.profileImageUrl)
            },
            "metaArrays" to message.metaArrays.associate { it.getKey() to it.getValue() },
            "threadInfo" to message.threadInfo?.let {
                hashMapOf("replyCount" to it.replyCount, "lastRepliedAt" to it.lastRepliedAt)
            },
        )
        // A message that is neither a user nor a file message gets no "type" key at all.
        when (message) {
            is UserMessage -> {
                map["type"] = "user"
                map["translations"] = message.getTranslations()
            }
            is SingleFileMessage -> {
                map["type"] = "file"
                map["url"] = message.getFileUrl()
                map["name"] = message.getFileName()
                map["size"] = message.getFileSize()
                map["mimeType"] = message.getMimeType()
            }
        }
        return map
    }

    /**
     * The URL comes from the caller rather than from the event.
     */
    fun toReactionMap(channelUrl: String, event: ReactionEvent): HashMap<String, Any?> = hashMapOf(
        "channelUrl" to channelUrl,
        "messageId" to event.messageId,
        "key" to event.key,
        "userId" to event.userId,
        "operation" to event.operation.name,
        "updatedAt" to event.updatedAt,
    )
}

/**
 * Lets callers write message.toMap() with the same result as ChatMapper.toMap(message).
 */
fun BaseMessage.toMap(): HashMap<String, Any?> = ChatMapper.toMap(this)
