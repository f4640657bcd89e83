/*
 * Holds the shared state of a chat message and moves it between JSON and objects: one constructor
 * reads server or cache JSON, the other builds a pending message that applyParams fills, and
 * toJson writes back the keys the reader expects, which serialize, deserialize and copyMessage
 * rely on through MessageFactories.createFromJson. Live events change a message in place through
 * the apply methods, which check the message id and timestamps first. Meta arrays are the shared
 * mutable part, read as snapshots and edited under a lock on their list. Equality follows the
 * server id once either side has one, else the request id.
 */
package app.message

import app.broadcast.ChannelManager
import app.chat.ChatClient
import app.concurrency.Either
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.parseObjectOrNull
import app.concurrency.putValue
import app.concurrency.runOnCallbackThread
import app.config.ThreadMessageListParams
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.message.request.MessageListRequest
import app.sdk.AppContext
import app.user.CurrentUser
import app.user.User
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import message.filter.MessagePayloadFilter
import scheduled.ScheduledInfo
import kotlin.concurrent.thread

/**
 * Where a message object came from: the server (a received or loaded message), or this device
 * (a message being sent, or one kept pending/failed in the cache).
 */
enum class MessageSource(val isFromServer: Boolean) {
    /**
     * isFromServer is true only for SERVER; the JSON constructor picks LOCAL only when a sending
     * status is present and is not SUCCEEDED.
     */
    SERVER(true),
    LOCAL(false);
}

/**
 * A message of a channel. Built from the JSON the server sends (and that [toJson] writes back), or
 * locally as a pending message for sending.
 */
abstract class BaseMessage {
    internal val context: AppContext
    internal val channelManager: ChannelManager

    /**
     * Stays 0 until the server accepts the message; equals, hashCode and isPersisted all depend on
     * whether it is above 0.
     */
    var messageId: Long = 0L
        internal set
    /**
     * Identifies a message before it has a server id; it is "" when the JSON has neither req_id
     * nor request_id.
     */
    var requestId: String = ""
        internal set
    var createdAt: Long = 0L
        internal set
    var updatedAt: Long = 0L
        internal set
    var channelUrl: String = ""
        internal set
    var channelType: ChannelType = ChannelType.GROUP
        internal set
    var sendingStatus: SendingStatus = SendingStatus.NONE
    var notificationMessageStatus: MessageStatus = MessageStatus.NONE
    var customType: String = ""
        internal set
    var data: String = ""
        internal set
    /**
     * The stored text. message is open so a subclass may return something else, while
     * getRawMessage and toJson always use this value.
     */
    private var _message: String = ""
    open val message: String
        get() = _message
    var sender: User? = null
        internal set
    var parentMessageId: Long = 0L
        internal set
    var isReplyToChannel: Boolean = false
        internal set
    /**
     * Set only by the JSON constructor and applyParentMessage, and cleared by applyPayloadFilter.
     */
    var parentMessage: BaseMessage? = null
        private set
    var mentionType: MentionType = MentionType.USERS
        internal set
    var mentionedUserIds: List<String> = emptyList()
        internal set
    var mentionedMessageTemplate: String = ""
        internal set
    var appleCriticalAlertOptions: AppleCriticalAlertOptions? = null
        internal set
    var isPushEnabled: Boolean = true
        internal set
    var errorCode: Int = 0
    /**
     * toJson saves only autoResendRegistered. isAutoResendable starts equal to it and changes only
     * through setAutoResendable, so a JSON round trip resets it to the saved flag.
     */
    var autoResendRegistered: Boolean = false
    var isAutoResendable: Boolean = false
        private set
    var threadInfo: ThreadInfo? = null
        private set
    var scheduledInfo: ScheduledInfo? = null
        internal set
    var source: MessageSource = MessageSource.SERVER
        internal set
    /**
     * Only primitive JSON values are read into it, as strings; toJson writes it back only when it
     * is not empty.
     */
    val extendedData: MutableMap<String, String> = mutableMapOf()

    /**
     * metaArrays, applyMetaArrays, applyReaction, applyPayloadFilter and toJson all reach this
     * list under a lock on the list itself.
     */
    private val _metaArrays: MutableList<MessageMetaArray> = mutableListOf()

    /** The meta arrays in the order the server keeps them ("sorted_metaarray"). */
    val metaArrays: List<MessageMetaArray>
        get() = synchronized(_metaArrays) { _metaArrays.toList() }

    val senderId: String?
        get() = sender?.userId

    /**
     * Each field takes a default when its key is missing, so partial JSON still yields a message.
     * Where two key names exist the first wins: {"msg_id":5,"message_id":9} gives messageId 5.
     */
    internal constructor(context: AppContext, channelManager: ChannelManager, obj: JsonObject) {
        this.context = context
        this.channelManager = channelManager
        messageId = obj.getLongOrDefault("msg_id", obj.getLongOrDefault("message_id", 0L))
        requestId = obj.getStringOrNull("req_id") ?: obj.getStringOrDefault("request_id", "")
        createdAt = obj.getLongOrDefault("created_at", 0L)
        updatedAt = obj.getLongOrDefault("updated_at", 0L)
        channelUrl = obj.getStringOrDefault("channel_url", "")
        channelType = ChannelType.valueOfInternal(obj.getStringOrNull("channel_type"))
        customType = obj.getStringOrDefault("custom_type", "")
        data = obj.getStringOrDefault("data", "")
        _message = obj.getStringOrDefault("message", "")
        sender = obj.getObjectOrNull("user")?.let { User(context, it) }
        parentMessageId = obj.getLongOrDefault("parent_message_id", 0L)
        isReplyToChannel = obj.getBooleanOrDefault("is_reply_to_channel", false)
        // The nested parent JSON gets this message's channel and parentMessageId as its msg_id
        // before parsing, so the parent's id always matches parentMessageId.
        parentMessage = obj.getObjectOrNull("parent_message_info")?.let {
            it.addProperty("channel_url", channelUrl)
            it.addProperty("channel_type", channelType.value)
            it.addProperty("msg_id", parentMessageId)
            MessageFactories.createFromJson(context, channelManager, it, channelUrl, channelType)
        }
        mentionType = MentionType.fromValue(obj.getStringOrNull("mention_type"))
        // An array under mentioned_user_ids wins even when it is empty. Only when that key is
        // missing or not an array are ids taken from the mentioned_users objects, skipping any
        // without a user_id.
        mentionedUserIds = obj.getStringListOrNull("mentioned_user_ids")
            ?: obj.getObjectListOrDefault("mentioned_users", emptyList()).mapNotNull { it.getStringOrNull("user_id") }
        mentionedMessageTemplate = obj.getStringOrDefault("mentioned_message_template", "")
        appleCriticalAlertOptions = obj.getObjectOrNull("apple_critical_alert_options")?.let { AppleCriticalAlertOptions.fromJson(it) }
        // Push stays on unless push_option equals the suppress value, compared ignoring case; a
        // missing option reads as "default".
        isPushEnabled = !obj.getStringOrDefault("push_option", "default").equals(PushNotificationDeliveryOption.SUPPRESS.value, true)
        errorCode = obj.getIntOrDefault("error_code", 0)
        autoResendRegistered = obj.getBooleanOrDefault("auto_resend_registered", false)
        isAutoResendable = autoResendRegistered
        threadInfo = obj.getObjectOrNull("thread_info")?.let { ThreadInfo(context, it) }
        // scheduledInfo is set only when ScheduledInfo.containsMessageId accepts the JSON, and it
        // is read along with the message's type string.
        if (ScheduledInfo.containsMessageId(obj)) {
            scheduledInfo = ScheduledInfo.fromMap(obj, obj.getStringOrNull("type"))
        }
        // A missing sending_status is taken as SUCCEEDED, the case for JSON that never passed
        // through toJson.
        val status = obj.getStringOrNull("sending_status")
        sendingStatus = if (status == null) SendingStatus.SUCCEEDED else SendingStatus.fromValue(status)
        // Only a message this device wrote with a non-final status is local; the rest came from
        // the server.
        source = if (status != null && sendingStatus != SendingStatus.SUCCEEDED) MessageSource.LOCAL else MessageSource.SERVER
        notificationMessageStatus = MessageStatus.fromValue(obj.getStringOrNull("notification_message_status"))
        // sorted_metaarray is preferred over metaarray; entries with no key are skipped, and a
        // missing value list becomes empty.
        val metaArrayJson = obj.getObjectListOrNull("sorted_metaarray") ?: obj.getObjectListOrNull("metaarray")
        metaArrayJson?.forEach {
            val key = it.getStringOrNull("key") ?: return@forEach
            _metaArrays.add(MessageMetaArray(key, it.getStringListOrDefault("value", emptyList())))
        }
        // Objects and arrays inside extended_message are dropped.
        obj.getObjectOrNull("extended_message")?.entrySet()?.forEach { (k, v) ->
            if (v.isJsonPrimitive) extendedData[k] = v.asString
        }
    }

    /**
     * Builds a pending message on this device, with source LOCAL, the current user as sender (null
     * when there is none) and no thread info or updatedAt. With fromMessage, its text, custom
     * fields, mentions, push settings and meta arrays are taken over, but not its parent, reply
     * flag or extendedData.
     */
    internal constructor(
        context: AppContext,
        channelManager: ChannelManager,
        channel: BaseChannel,
        requestId: String,
        createdAt: Long,
        messageId: Long,
        messageState: SendingStatus,
        fromMessage: BaseMessage? = null
    ) {
        this.context = context
        this.channelManager = channelManager
        this.requestId = requestId
        this.createdAt = createdAt
        this.messageId = messageId
        this.sendingStatus = messageState
        this.channelUrl = channel.url
        this.channelType = channel.channelType
        this.source = MessageSource.LOCAL
        this.sender = context.currentUser
        if (fromMessage != null) {
            customType = fromMessage.customType
            data = fromMessage.data
            _message = fromMessage.message
            mentionType = fromMessage.mentionType
            mentionedUserIds = fromMessage.mentionedUserIds.toList()
            mentionedMessageTemplate = fromMessage.mentionedMessageTemplate
            appleCriticalAlertOptions = fromMessage.appleCriticalAlertOptions
            isPushEnabled = fromMessage.isPushEnabled
            // Each entry is rebuilt as a new MessageMetaArray, so this message's list does not
            // hold the source's entry objects.
            fromMessage.metaArrays.forEach { _metaArrays.add(MessageMetaArray(it.getKey(), it.getValue())) }
        }
    }

    /** Takes the message fields of the create params of a message being sent. */
    internal fun applyParams(params: app.config.BaseMessageCreateParams) {
        // Null customType and data become "". The text is taken only from UserMessageCreateParams,
        // so other params keep the current text.
        customType = params.customType ?: ""
        data = params.data ?: ""
        if (params is app.config.UserMessageCreateParams) _message = params.message
        mentionType = params.mentionType
        mentionedUserIds = params.mentionedUserIds?.toList() ?: emptyList()
        parentMessageId = params.parentMessageId
        isReplyToChannel = params.replyToChannel
        appleCriticalAlertOptions = params.appleCriticalAlertOptions
        isPushEnabled = params.pushNotificationDeliveryOption != PushNotificationDeliveryOption.SUPPRESS
        // Meta arrays from the params are appended after any entries already in the list.
        params.metaArrays?.forEach { _metaArrays.add(MessageMetaArray(it.getKey(), it.getValue())) }
    }

    /** The create params of a message being sent; subclasses hold them. */
    open fun getParams(): Any? = null

    open fun getCreateParams(): Any? = getParams()

    open fun getText(): String = message

    open fun getName(): String = ""

    /**
     * Returns the stored text even when a subclass overrides message.
     */
    fun getRawMessage(): String = _message

    open fun onUpdate(ts: String) {}

    /**
     * Both conditions must hold: a SUCCEEDED message whose messageId is still 0 is not persisted,
     * and neither is a failed one that has an id.
     */
    open fun isPersisted(): Boolean = sendingStatus == SendingStatus.SUCCEEDED && messageId > 0L

    open fun isSaved(): Boolean = isPersisted()

    open val poll: app.poll.Poll?
        get() = null

    fun setAutoResendable(autoResendable: Boolean) {
        isAutoResendable = autoResendable
    }

    /** True when the message mentions the current user (the channel, or the user by id) and is not the user's own. */
    fun isPinned(): Boolean {
        // With no current user, nothing counts as a mention.
        val me = context.currentUser ?: return false
        // The user's own messages never count, even when they mention the whole channel.
        if (isSentBy(this, me)) return false
        return mentionType == MentionType.CHANNEL || mentionedUserIds.contains(me.userId)
    }

    /** One entry per key, in the order of [keys]; a key the message lacks gives an empty array. */
    fun getMetaArrays(keys: List<String>): List<MessageMetaArray> {
        // Reads one snapshot, so every key sees the same state; if the message holds a key twice,
        // the first entry is used. For example, keys [a, b] with only b present gives [a: [], b:
        // its values].
        val all = metaArrays
        return keys.map { key -> all.firstOrNull { it.getKey() == key } ?: MessageMetaArray(key, emptyList()) }
    }

    /** Adds (upsert) or removes meta array values, as a MEDI/FEDI update carries them. */
    fun applyMetaArrays(metaArrays: List<MessageMetaArray>, add: Boolean) {
        // Adding merges into an existing key only the values it lacks. Removing with an empty
        // value list deletes the key; otherwise only the given values go, and the key stays even
        // when emptied. For example, with k=[x, y], removing [x] leaves k=[y] and removing []
        // drops k. Removing an unknown key does nothing.
        synchronized(_metaArrays) {
            metaArrays.forEach { incoming ->
                val existing = _metaArrays.firstOrNull { it.getKey() == incoming.getKey() }
                if (add) {
                    if (existing == null) _metaArrays.add(MessageMetaArray(incoming.getKey(), incoming.getValue()))
                    else existing.addValues(incoming.getValue().filter { it !in existing.getValue() })
                } else if (existing != null) {
                    if (incoming.getValue().isEmpty()) _metaArrays.remove(existing)
                    else existing.setValue(existing.getValue() - incoming.getValue().toSet())
                }
            }
        }
    }

    /**
     * Applies a reaction: the user id is added to or removed from the values of the event's key.
     * Returns false for an event of another message or one older than the message's last update.
     */
    fun applyReaction(event: ReactionEvent): Boolean {
        // An event with the same updatedAt as the message is still applied; only strictly older
        // ones are rejected.
        if (event.messageId != messageId || event.updatedAt < updatedAt) return false
        val values = listOf(event.userId)
        applyMetaArrays(listOf(MessageMetaArray(event.key, values)), event.operation == ReactionEvent.Operation.ADD)
        // applyMetaArrays keeps a key that removal has emptied, so a reaction key left with no
        // users is dropped here: like=[u1] minus u1 leaves no like entry at all.
        if (event.operation == ReactionEvent.Operation.DELETE) {
            synchronized(_metaArrays) { _metaArrays.removeAll { it.getKey() == event.key && it.getValue().isEmpty() } }
        }
        // Moves updatedAt forward to the event's time, so later events carrying an older time fail
        // the guard.
        updatedAt = maxOf(updatedAt, event.updatedAt)
        return true
    }

    fun applyThreadInfo(event: ThreadInfoUpdateEvent): Boolean {
        // Ignores other messages and thread info older than the current one; the event is taken
        // when there is no current thread info or the timestamps are equal.
        if (event.messageId != messageId) return false
        val current = threadInfo
        if (current != null && current.updatedAt > event.threadInfo.updatedAt) return false
        threadInfo = event.threadInfo
        return true
    }

    fun applyParentMessage(parent: BaseMessage) {
        // A parent with another id is ignored, so only the message named by parentMessageId can be
        // attached.
        if (parent.messageId == parentMessageId) parentMessage = parent
    }

    /** Drops the payload parts that the filter leaves out. */
    fun applyPayloadFilter(filter: MessagePayloadFilter) {
        // Only removes data; later apply calls can fill thread info or meta arrays again.
        if (!filter.includeMetaArray) synchronized(_metaArrays) { _metaArrays.clear() }
        if (!filter.includeThreadInfo) threadInfo = null
        if (!filter.includeParentMessageInfo) parentMessage = null
    }

    /**
     * Loads the replies to this message created after [ts] and hands them to [handler] with this
     * message as the parent.
     */
    fun getThreadMessages(
        ts: Long,
        params: ThreadMessageListParams,
        handler: (BaseMessage?, List<BaseMessage>?, SendbirdException?) -> Unit
    ) {
        // Runs on a new thread because send(...).get() blocks until the response arrives.
        thread(name = "thread-messages") {
            val result: Pair<List<BaseMessage>?, SendbirdException?> = try {
                val request = MessageListRequest(
                    channelType == ChannelType.OPEN,
                    channelUrl,
                    messageId,
                    Either.Failure(ts),
                    params
                )
                when (val response = context.requestQueue.send(request).get()) {
                    is Response.Success -> {
                        // Replies the factory cannot build are dropped rather than failing the
                        // whole list.
                        val list = response.value.getObjectListOrDefault("messages", emptyList()).mapNotNull {
                            MessageFactories.createFromJson(context, channelManager, it, channelUrl, channelType)
                        }
                        list to null
                    }
                    is Response.Failure -> null to response.error
                }
            } catch (e: SendbirdException) {
                null to e
            } catch (e: Exception) {
                null to SendbirdException(e, 800220)
            }
            // The handler runs on the callback thread with this message as the parent and exactly
            // one of the list and the error set.
            runOnCallbackThread(handler) { it(this, result.first, result.second) }
        }
    }

    /**
     * Writes the keys the JSON constructor reads, including both req_id and request_id, so
     * createFromJson can rebuild the message. source and isAutoResendable are not written; they
     * are derived again on reading.
     */
    open fun toJson(): JsonObject = JsonObject().apply {
        addProperty("msg_id", messageId)
        addProperty("req_id", requestId)
        addProperty("request_id", requestId)
        addProperty("created_at", createdAt)
        addProperty("updated_at", updatedAt)
        addProperty("channel_url", channelUrl)
        addProperty("channel_type", channelType.value)
        addProperty("custom_type", customType)
        addProperty("data", data)
        addProperty("message", _message)
        putValue("user", sender?.toJson())
        addProperty("parent_message_id", parentMessageId)
        addProperty("is_reply_to_channel", isReplyToChannel)
        putValue("parent_message_info", parentMessage?.toJson())
        addProperty("mention_type", mentionType.value)
        add("mentioned_user_ids", JsonArray().also { a -> mentionedUserIds.forEach { a.add(it) } })
        addProperty("mentioned_message_template", mentionedMessageTemplate)
        putValue("apple_critical_alert_options", appleCriticalAlertOptions?.toJsonObject())
        // Mirrors the reading rule: only a suppressed push is written as the suppress value.
        addProperty("push_option", if (isPushEnabled) "default" else PushNotificationDeliveryOption.SUPPRESS.value)
        addProperty("error_code", errorCode)
        addProperty("auto_resend_registered", autoResendRegistered)
        putValue("thread_info", threadInfo?.toJson())
        scheduledInfo?.write(this)
        // Always written, so a round trip keeps the status, and a message that has not succeeded
        // reads back as LOCAL.
        addProperty("sending_status", sendingStatus.value)
        addProperty("notification_message_status", notificationMessageStatus.value)
        add("sorted_metaarray", JsonArray().also { a -> metaArrays.forEach { a.add(it.toJson()) } })
        if (extendedData.isNotEmpty()) {
            add("extended_message", JsonObject().also { o -> extendedData.forEach { (k, v) -> o.addProperty(k, v) } })
        }
    }

    /**
     * Produces UTF-8 JSON bytes, which deserialize turns back into a message.
     */
    fun serialize(): ByteArray = toJson().toString().toByteArray(Charsets.UTF_8)

    fun toLogString(): String =
        "${javaClass.simpleName}(messageId=$messageId, requestId='$requestId', createdAt=$createdAt, sendingStatus=$sendingStatus)"

    fun toSummaryString(): String = "[$messageId/$requestId] $createdAt $sendingStatus"

    /**
     * Messages of different concrete classes are never equal. Once either side has a server id,
     * the ids decide: a pending copy (id 0, request "r1") and its accepted form (id 42, request
     * "r1") are not equal. The requestId decides only when both ids are 0.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BaseMessage || other.javaClass != javaClass) return false
        if (messageId > 0L || other.messageId > 0L) return messageId == other.messageId
        return requestId == other.requestId
    }

    /**
     * Matches equals: messages equal by a positive id share that id's hash, and messages with id 0
     * that are equal by requestId share its hash.
     */
    override fun hashCode(): Int = if (messageId > 0L) messageId.hashCode() else requestId.hashCode()

    override fun toString(): String =
        "BaseMessage(messageId=$messageId, requestId='$requestId', channelUrl='$channelUrl', createdAt=$createdAt, " +
            "updatedAt=$updatedAt, sendingStatus=$sendingStatus, customType='$customType', sender=$sender, " +
            "parentMessageId=$parentMessageId, metaArrays=$metaArrays)"

    companion object {
        /** True when the message was sent by [user] (both known). */
        fun isSentBy(message: BaseMessage?, user: User?): Boolean {
            // A null message, sender or user gives false.
            val senderId = message?.sender?.userId ?: return false
            return user != null && senderId == user.userId
        }

        fun deserialize(bytes: ByteArray): BaseMessage? {
            // Text that does not parse to a JSON object gives null; the context and channel
            // manager come from ChatClient.getChatMainBlocking(false).
            val obj = String(bytes, Charsets.UTF_8).parseObjectOrNull() ?: return null
            val main = ChatClient.getChatMainBlocking(false)
            return MessageFactories.createFromJson(
                main.context, main.channelManager, obj,
                obj.getStringOrDefault("channel_url", ""),
                ChannelType.valueOfInternal(obj.getStringOrNull("channel_type"))
            )
        }

        /** A separate copy with the same data (a toJson round trip). */
        fun copyMessage(message: BaseMessage?): BaseMessage? {
            // The copy is rebuilt from toJson, so fields that toJson does not write, such as
            // isAutoResendable, take their read defaults. Null input or a failed build gives null.
            message ?: return null
            return MessageFactories.createFromJson(
                message.context, message.channelManager, message.toJson(), message.channelUrl, message.channelType
            )?.also { it.extendedData.putAll(message.extendedData) }
        }

        /**
         * Returns null when the message is null or not a UserMessage.
         */
        fun toUserMessage(message: BaseMessage?): UserMessage? = message as? UserMessage
    }
}

/**
 * Returns null only when the key is missing or not an array, so callers can fall back to another
 * key; an empty array gives an empty list.
 */
private fun JsonObject.getStringListOrNull(key: String): List<String>? =
    if (has(key) && get(key).isJsonArray) getStringListOrDefault(key, emptyList()) else null

/**
 * Follows the same rule for lists of objects.
 */
private fun JsonObject.getObjectListOrNull(key: String): List<JsonObject>? =
    if (has(key) && get(key).isJsonArray) getObjectListOrDefault(key, emptyList()) else null
