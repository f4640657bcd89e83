/*
 * Holds one group channel's server state and keeps it current. applyJson merges a server object
 * over the present values, so keys the object lacks keep what was there. toJson writes the same
 * keys back, so a saved channel can be rebuilt through the constructor. The event methods for
 * members, receipts, typing and messages change the channel in place and return whether anything
 * changed, which tells callers whether to notify. Writers that touch several fields are
 * synchronized on the instance, and the per-user maps are concurrent, so readers never lock. The
 * app-facing calls adapt Kotlin lambdas to the callback types of the base class's send and
 * meta-array methods.
 */
package app.groupchannel

import app.broadcast.ChannelManager
import app.callbacks.UserMessageCallback
import app.callbacks.MessageResultCallback
import app.callbacks.ReactionEventCallback
import app.callbacks.SingleMessageCallback
import app.chat.ChatClient
import app.command.UserUpdatedEvent
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getBooleanOrNull
import app.concurrency.getIntOrDefault
import app.concurrency.getIntOrNull
import app.concurrency.getLongMap
import app.concurrency.getLongOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.concurrency.putValue
import app.concurrency.runOnCallbackThread
import app.concurrency.toJsonObject
import app.config.ChannelListQueryParams
import app.config.FileMessageCreateParams
import app.config.UserMessageCreateParams
import app.error.SendbirdException
import app.message.BaseMessage
import app.message.FileMessage
import app.message.SingleFileMessage
import app.message.ReactionEvent
import app.message.MessageFactories
import app.message.MessageMetaArray
import app.message.UserMessage
import app.message.send.MessageChunk
import app.message.send.MessageCommands
import app.sdk.AppContext
import app.user.Member
import app.user.MemberState
import app.user.MutedState
import app.user.RestrictionInfo
import app.user.RestrictionType
import app.user.User
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import command.ChannelReadCommand
import command.ReceiveDeleteMessageCommand
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery
import groupchannel.SortOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * A group channel as the server sends it: its members, the current user's membership, unread
 * counts, read/delivery receipts and last message; plus the send and meta-array calls of the app.
 */
class GroupChannel internal constructor(
    context: AppContext,
    channelManager: ChannelManager,
    messageManager: MessageCommands,
    data: JsonObject
) : BaseChannel(context, messageManager, channelManager, data) {

    /**
     * A later update without custom_type keeps the old value.
     */
    var customType: String? = null
        private set
    var isSuper: Boolean = false
        /**
         * The getter is renamed because a function isSuper() is declared below and the two would
         * share a JVM signature; the same holds for isBroadcast and isExclusive.
         */
        @JvmName("isSuperChannel") get
        private set
    var isBroadcast: Boolean = false
        @JvmName("isBroadcastChannel") get
        private set
    var isExclusive: Boolean = false
        @JvmName("isExclusiveChannel") get
        private set
    var isPublic: Boolean = false
    /**
     * isPublic and isDiscoverable have public setters; the other flags are set only by applyJson
     * and the set functions.
     */
    var isDiscoverable: Boolean = false
    var isDistinct: Boolean = false
        private set
    var isChatNotification: Boolean = false
        private set
    var hasBot: Boolean = false
        private set
    var hasAiBot: Boolean = false
        private set
    var hiddenState: HiddenState = HiddenState.UNHIDDEN
        /**
         * Renamed so the property's setter does not collide with setHiddenState below;
         * myMemberState, invitedAt and the unread counts are renamed for the same reason.
         */
        @JvmName("hiddenStateValue") set
    val isHidden: Boolean
        get() = hiddenState != HiddenState.UNHIDDEN
    var myMemberState: MemberState = MemberState.NONE
        @JvmName("myMemberStateValue") get
        @JvmName("myMemberStateValue") set
    var myMutedState: MutedState = MutedState.UNMUTED
        private set
    /**
     * Read through getMyRole and changed through setMyRole.
     */
    private var myRole: OpenChannelRole = OpenChannelRole.NONE
    var invitedAt: Long = 0L
        @JvmName("invitedAtValue") set
    var joinedAt: Long = 0L
        private set
    var unreadMessageCount: Int = 0
        @JvmName("unreadMessageCountValue") set
    var unreadMentionCount: Int = 0
        @JvmName("unreadMentionCountValue") set
    /**
     * The newest message time the current user has read. Local updates only move it forward with
     * maxOf, while applyJson takes whatever the server sends.
     */
    var myLastRead: Long = 0L
        private set
    var memberCount: Int = 0
        private set
    var joinedMemberCount: Int = 0
        private set
    /**
     * The time of the last event that set the member count; addMember and updateMemberCounts
     * ignore older events. It starts at 0, so the first event with a non-negative time is taken.
     */
    private var memberCountUpdatedAt: Long = 0L
    private var messageOffsetTimestamp: Long = 0L
    /**
     * Stays "default" until the server sends push_trigger_option.
     */
    private var pushTriggerOption: String = "default"
    private var isTemplateLabelEnabled: Boolean = false

    /**
     * Per-user maps keyed by user id. readReceipts and deliveryReceipts hold the latest time per
     * user, and typingUsers holds the local clock time when typing started.
     */
    private val memberMap: MutableMap<String, Member> = ConcurrentHashMap()
    private val readReceipts: MutableMap<String, Long> = ConcurrentHashMap()
    private val deliveryReceipts: MutableMap<String, Long> = ConcurrentHashMap()
    private val typingUsers: MutableMap<String, Long> = ConcurrentHashMap()

    var lastMessage: BaseMessage? = null
        private set

    /**
     * The range of messages synced into the local cache; null until a synced_range arrives or a
     * chunk is cached.
     */
    internal var messageChunk: MessageChunk? = null
        private set

    /**
     * Read and write the base class's _name and _url fields directly.
     */
    var nameInternal: String
        get() = _name
        set(value) {
            _name = value
        }

    var urlInternal: String
        get() = _url
        set(value) {
            _url = value
        }

    /**
     * A copy, so later member changes do not show in a list already returned.
     */
    val members: List<Member>
        get() = memberMap.values.toList()

    /** The mute of the current user; the server is asked because only it knows the remaining time. */
    val myMutedInfo: RestrictionInfo?
        @Throws(SendbirdException::class)
        get() {
            val result = try {
                // Each read makes the refresh call, and any error other than the SDK's own
                // exception is wrapped in one.
                refreshFromServer()
            } catch (e: SendbirdException) {
                throw e
            } catch (e: Exception) {
                throw SendbirdException(e, 800220)
            }
            return RestrictionInfo(result.json, RestrictionType.MUTED, result.isMuted)
        }

    /** The channel's metadata map, as the channel query's filter reads it. */
    val metaData: Map<String, String>
        /**
         * Renamed to keep clear of getMetaData(), which it calls; isFeedChannel is renamed against
         * the function isFeedChannel() in the same way.
         */
        @JvmName("metaDataMap") get() = getMetaData()

    val isFeedChannel: Boolean
        @JvmName("isFeedChannelValue") get() = isFeedChannel()

    val messageOffsetTimestampValue: Long
        get() = messageOffsetTimestamp

    init {
        // Runs after the field initializers above, so the maps exist when applyJson fills them;
        // the constructor's JSON is applied like any later update.
        applyJson(data)
    }

    /**
     * Missing keys keep the current values, because each read uses the current value as its
     * default.
     */
    @Synchronized
    override fun applyJson(obj: JsonObject) {
        super.applyJson(obj)
        customType = obj.getStringOrNull("custom_type") ?: customType
        isSuper = obj.getBooleanOrDefault("is_super", isSuper)
        isBroadcast = obj.getBooleanOrDefault("is_broadcast", isBroadcast)
        isExclusive = obj.getBooleanOrDefault("is_exclusive", isExclusive)
        isPublic = obj.getBooleanOrDefault("is_public", isPublic)
        // Falls back to isPublic, not to its own old value: {"is_public": true} with no
        // is_discoverable makes the channel discoverable.
        isDiscoverable = obj.getBooleanOrDefault("is_discoverable", isPublic)
        isDistinct = obj.getBooleanOrDefault("is_distinct", isDistinct)
        isChatNotification = obj.getBooleanOrDefault("is_chat_notification", isChatNotification)
        hasBot = obj.getBooleanOrDefault("has_bot", hasBot)
        hasAiBot = obj.getBooleanOrDefault("has_ai_bot", hasAiBot)
        isTemplateLabelEnabled = obj.getBooleanOrDefault("is_template_label_enabled", isTemplateLabelEnabled)
        // hidden_state wins. Only without it does is_hidden count, and then only false has an
        // effect, resetting the state to UNHIDDEN, since true does not say which hidden state
        // applies.
        obj.getStringOrNull("hidden_state")?.let { hiddenState = HiddenState.valueOfInternal(it) }
            ?: obj.getBooleanOrNull("is_hidden")?.let { if (!it) hiddenState = HiddenState.UNHIDDEN }
        obj.getStringOrNull("member_state")?.let { myMemberState = MemberState.fromValue(it) }
        // Read as a string: "true" in any case means muted, and anything else means unmuted.
        obj.getStringOrNull("is_muted")?.let { myMutedState = if (it.toBoolean()) MutedState.MUTED else MutedState.UNMUTED }
        obj.getStringOrNull("my_role")?.let { myRole = OpenChannelRole.fromValue(it) }
        obj.getStringOrNull("push_trigger_option")?.let { pushTriggerOption = it }
        invitedAt = obj.getLongOrDefault("invited_at", invitedAt)
        joinedAt = obj.getLongOrDefault("joined_ts", joinedAt)
        unreadMessageCount = obj.getIntOrDefault("unread_message_count", unreadMessageCount)
        unreadMentionCount = obj.getIntOrDefault("unread_mention_count", unreadMentionCount)
        myLastRead = obj.getLongOrDefault("my_last_read", myLastRead)
        messageOffsetTimestamp = obj.getLongOrDefault("ts_message_offset", messageOffsetTimestamp)
        memberCount = obj.getIntOrDefault("member_count", memberCount)
        joinedMemberCount = obj.getIntOrDefault("joined_member_count", joinedMemberCount)
        // A present members key replaces the whole map, even with an empty list; when the key is
        // absent, the members stay.
        if (obj.has("members")) {
            memberMap.clear()
            obj.getObjectListOrDefault("members", emptyList()).forEach {
                val member = Member(context, it)
                memberMap[member.userId] = member
            }
            // Without a member_count, a non-super channel counts the listed members, while a super
            // channel keeps its old count.
            if (!isSuper && !obj.has("member_count")) memberCount = memberMap.size
        }
        // Receipts are merged: listed users take the sent time, null times are skipped, and users
        // not listed keep their receipts.
        obj.getObjectOrNull("read_receipt")?.getLongMap()?.forEach { (k, v) -> if (v != null) readReceipts[k] = v }
        obj.getObjectOrNull("delivery_receipt")?.getLongMap()?.forEach { (k, v) -> if (v != null) deliveryReceipts[k] = v }
        // A present last_message key sets the last message from it, or sets null when
        // getObjectOrNull gives none; an absent key keeps the current one.
        if (obj.has("last_message")) {
            lastMessage = obj.getObjectOrNull("last_message")?.let {
                MessageFactories.createFromJson(context, channelManager, it, url, ChannelType.GROUP)
            }
        }
        obj.getObjectOrNull("synced_range")?.let {
            // Missing range fields read as 0 and false.
            messageChunk = MessageChunk(it.getLongOrDefault("start_ts", 0L), it.getLongOrDefault("end_ts", 0L), it.getBooleanOrDefault("prev_sync_done", false))
        }
        // The user's own read receipt is raised to myLastRead: a receipt of 100 with myLastRead
        // 150 becomes 150, while a receipt of 200 stays 200.
        context.currentUser?.let { me -> if (myLastRead > 0L) readReceipts[me.userId] = maxOf(readReceipts[me.userId] ?: 0L, myLastRead) }
    }

    /**
     * Writes the keys applyJson reads, in the same shapes (is_muted as "true" or "false"), so
     * applying the result restores the channel. memberCountUpdatedAt and the typing users are not
     * written, so they start over.
     */
    override fun toJson(obj: JsonObject): JsonObject {
        super.toJson(obj)
        obj.addProperty("channel_type", ChannelType.GROUP.value)
        obj.putValue("custom_type", customType)
        obj.addProperty("is_super", isSuper)
        obj.addProperty("is_broadcast", isBroadcast)
        obj.addProperty("is_exclusive", isExclusive)
        obj.addProperty("is_public", isPublic)
        obj.addProperty("is_discoverable", isDiscoverable)
        obj.addProperty("is_distinct", isDistinct)
        obj.addProperty("is_chat_notification", isChatNotification)
        obj.addProperty("has_bot", hasBot)
        obj.addProperty("has_ai_bot", hasAiBot)
        obj.addProperty("is_template_label_enabled", isTemplateLabelEnabled)
        obj.addProperty("hidden_state", hiddenState.value)
        obj.addProperty("member_state", myMemberState.value)
        obj.addProperty("is_muted", (myMutedState == MutedState.MUTED).toString())
        obj.addProperty("my_role", myRole.value)
        obj.addProperty("push_trigger_option", pushTriggerOption)
        obj.addProperty("invited_at", invitedAt)
        obj.addProperty("joined_ts", joinedAt)
        obj.addProperty("unread_message_count", unreadMessageCount)
        obj.addProperty("unread_mention_count", unreadMentionCount)
        obj.addProperty("my_last_read", myLastRead)
        obj.addProperty("ts_message_offset", messageOffsetTimestamp)
        obj.addProperty("member_count", memberCount)
        obj.addProperty("joined_member_count", joinedMemberCount)
        // Members are always written, even as an empty array, so applying the result replaces the
        // member map.
        obj.add("members", JsonArray().also { a -> members.forEach { a.add(it.toJson()) } })
        // toMap takes a snapshot of the concurrent maps before they are converted.
        obj.add("read_receipt", readReceipts.toMap().toJsonObject())
        obj.add("delivery_receipt", deliveryReceipts.toMap().toJsonObject())
        obj.putValue("last_message", lastMessage?.toJson())
        messageChunk?.let {
            obj.add("synced_range", JsonObject().apply {
                addProperty("start_ts", it.startTs)
                addProperty("end_ts", it.endTs)
                addProperty("prev_sync_done", it.prevSyncDone)
            })
        }
        return obj
    }

    override fun getMyRole(): OpenChannelRole = myRole

    fun setMyRole(role: OpenChannelRole) {
        myRole = role
    }

    /**
     * Java-style accessors and setters beside the properties; they change only the field named,
     * without the checks of the event methods.
     */
    fun isSuper(): Boolean = isSuper

    fun isBroadcast(): Boolean = isBroadcast

    fun isExclusive(): Boolean = isExclusive

    fun getMyMemberState(): MemberState = myMemberState

    fun setMyMemberState(state: MemberState) {
        myMemberState = state
    }

    fun setHiddenState(state: HiddenState) {
        hiddenState = state
    }

    fun setInvitedAt(ts: Long) {
        invitedAt = ts
    }

    fun setJoinedAt(ts: Long) {
        joinedAt = ts
    }

    fun setUnreadMessageCount(count: Int) {
        unreadMessageCount = count
    }

    fun setUnreadMentionCount(count: Int) {
        unreadMentionCount = count
    }

    fun setHasBot(hasBot: Boolean) {
        this.hasBot = hasBot
    }

    fun setHasAiBot(hasAiBot: Boolean) {
        this.hasAiBot = hasAiBot
    }

    fun isTemplateLabelEnabled(): Boolean = isTemplateLabelEnabled

    /** Mention counts are kept unless the channel is a super or broadcast channel. */
    fun isUnreadMentionCountEnabled(): Boolean = !isSuper && !isBroadcast

    /**
     * Follows the same rule as mention counts; updateWithNewMessage checks both before counting.
     */
    fun isUnreadMessageCountEnabled(): Boolean = !isSuper && !isBroadcast

    // --- members ---

    fun getMember(userId: String?): Member? = userId?.let { memberMap[it] }

    fun containsMember(userId: String): Boolean = memberMap.containsKey(userId)

    /**
     * The member is always stored, but the count is recomputed only when ts is not older than the
     * last count update. With memberCountUpdatedAt at 500, ts 400 adds the member and keeps
     * memberCount, while ts 500 recounts.
     */
    @Synchronized
    fun addMember(member: Member, ts: Long) {
        memberMap[member.userId] = member
        if (ts >= memberCountUpdatedAt) {
            memberCountUpdatedAt = ts
            memberCount = memberMap.size
        }
    }

    /**
     * Drops the user's receipts and typing state along with the membership, and recounts from the
     * map whatever the event time.
     */
    @Synchronized
    fun removeMember(user: User) {
        memberMap.remove(user.userId)
        readReceipts.remove(user.userId)
        deliveryReceipts.remove(user.userId)
        typingUsers.remove(user.userId)
        memberCount = memberMap.size
    }

    fun updateJoinedMemberCount() {
        // Counts only the members loaded in the map whose state is JOINED, so the result is only
        // as complete as the member list.
        joinedMemberCount = memberMap.values.count { it.getState() == MemberState.JOINED }
    }

    /** Takes the counts of a member-count event; true when one of them changed. */
    @Synchronized
    fun setMemberCounts(memberCount: Int?, joinedMemberCount: Int?): Boolean {
        // A null argument leaves that count as it is; memberCountUpdatedAt is not touched, so a
        // later updateMemberCounts compares against the previous event time.
        var changed = false
        if (memberCount != null && memberCount != this.memberCount) {
            this.memberCount = memberCount
            changed = true
        }
        if (joinedMemberCount != null && joinedMemberCount != this.joinedMemberCount) {
            this.joinedMemberCount = joinedMemberCount
            changed = true
        }
        return changed
    }

    /** Takes "member_count"/"joined_member_count" of an event unless an older event is replayed. */
    @Synchronized
    fun updateMemberCounts(data: JsonObject, ts: Long): Boolean {
        // An equal time is accepted. memberCountUpdatedAt advances even when no count key is
        // present, and the result is true whenever a key is present, even with an unchanged value:
        // {"member_count": 5} at ts 700 over a count of 5 returns true.
        if (ts < memberCountUpdatedAt) return false
        memberCountUpdatedAt = ts
        val count = data.getIntOrNull("member_count")
        val joined = data.getIntOrNull("joined_member_count")
        count?.let { memberCount = it }
        joined?.let { joinedMemberCount = it }
        return count != null || joined != null
    }

    /**
     * For a user who is not a member, only the current user's own mute state can change, and only
     * if it is that user.
     */
    fun updateMemberMuted(user: User, muted: Boolean) {
        (memberMap[user.userId])?.isMuted = muted
        if (user.userId == context.currentUser?.userId) {
            myMutedState = if (muted) MutedState.MUTED else MutedState.UNMUTED
        }
    }

    /** Marks the member blocked or not by the current user; false when the user is no member. */
    fun updateBlockedMember(user: User, blocked: Boolean): Boolean {
        val member = memberMap[user.userId] ?: return false
        member.updateBlocked(member, blocked)
        return true
    }

    fun applyUserUpdate(event: UserUpdatedEvent) {
        // Only the matching member entry is updated; a user who is not a member is ignored.
        val user = event.updatedCurrentUser
        memberMap[user.userId]?.update(user)
    }

    /** Starts or ends a user's typing; true when the typing users changed. */
    fun updateTypingStatus(user: User, start: Boolean): Boolean {
        return if (start) {
            // put returns the previous time, so the result is true only on a first start; a
            // repeated start refreshes the time and returns false. Stop returns true only for a
            // user who was typing.
            typingUsers.put(user.userId, System.currentTimeMillis()) == null
        } else {
            typingUsers.remove(user.userId) != null
        }
    }

    /** Drops typing states older than 10 s; true when any was dropped. */
    fun hasExpiredTypingStatus(): Boolean {
        val now = System.currentTimeMillis()
        // Strictly older: at now 20000, a start at 9000 (11000 ms ago) expires, while one at
        // 10000, exactly 10000 ms ago, does not.
        val expired = typingUsers.filterValues { now - it > TYPING_EXPIRY_MS }.keys
        expired.forEach { typingUsers.remove(it) }
        return expired.isNotEmpty()
    }

    // --- receipts ---

    fun updateReadReceipt(userId: String, ts: Long) {
        // Only moves forward; an equal or older time is ignored.
        val current = readReceipts[userId] ?: 0L
        if (ts > current) readReceipts[userId] = ts
    }

    /**
     * Applies a read of [readStatus]; for the current user's own read the unread counts are cleared.
     * True when something changed.
     */
    fun updateReadStatus(readStatus: ReadStatus, amIReader: Boolean, cacheExisted: Boolean): Boolean {
        val userId = readStatus.user.userId
        val current = readReceipts[userId] ?: 0L
        // A read that is not newer than the stored receipt changes nothing, even for the current
        // user.
        if (readStatus.timestamp <= current) return false
        readReceipts[userId] = readStatus.timestamp
        if (amIReader) {
            myLastRead = maxOf(myLastRead, readStatus.timestamp)
            val hadUnread = unreadMessageCount > 0 || unreadMentionCount > 0
            unreadMessageCount = 0
            unreadMentionCount = 0
            // For the user's own read, the result is true when there were unread counts to clear
            // or when cacheExisted is true; another user's newer read always counts as a change.
            return hadUnread || cacheExisted
        }
        return true
    }

    fun setDeliveryReceipt(userId: String, ts: Long) {
        val current = deliveryReceipts[userId] ?: 0L
        // The same forward-only rule as for read receipts.
        if (ts > current) deliveryReceipts[userId] = ts
    }

    /** True when the current user has read messages created at [createdAt]. */
    fun isMessageRead(createdAt: Long): Boolean = createdAt <= myLastRead

    // --- messages ---

    /** A message becomes the last message when it is not older than the current one. */
    @Synchronized
    fun updateLastMessage(message: BaseMessage): Boolean {
        val current = lastMessage
        // An older message never replaces the last one, but one with an equal creation time does.
        // For the same message id, an older updatedAt is refused: an edit at 300 is not
        // overwritten by a copy updated at 200.
        if (current != null && current.createdAt > message.createdAt) return false
        if (current != null && current.messageId == message.messageId && current.updatedAt > message.updatedAt) return false
        lastMessage = message
        return true
    }

    /**
     * A received message: it may become the last message, and one from another user that the
     * current user has not read counts as unread (and as a mention when it mentions the user).
     */
    @Synchronized
    fun updateWithNewMessage(message: BaseMessage, cacheExisted: Boolean): Boolean {
        val changed = updateLastMessage(message)
        val me = context.currentUser
        // fromOther is false when no current user is set.
        val fromOther = me != null && !BaseMessage.isSentBy(message, me)
        // Thread replies count only when they are also shown in the channel; top-level messages
        // have parentMessageId 0.
        val countable = message.parentMessageId == 0L || message.isReplyToChannel
        // isMessageRead is inclusive, so a message created exactly at myLastRead is not counted. A
        // qualifying message returns true even when both counts are disabled, as in super or
        // broadcast channels.
        if (fromOther && countable && !isMessageRead(message.createdAt)) {
            if (isUnreadMessageCountEnabled()) unreadMessageCount++
            if (isUnreadMentionCountEnabled() && message.isPinned()) unreadMentionCount++
            return true
        }
        // A message the user sent marks everything up to its time as read.
        if (!fromOther) myLastRead = maxOf(myLastRead, message.createdAt)
        // Otherwise the result is true when the message became the last message, or when
        // cacheExisted is false.
        return changed || !cacheExisted
    }

    /** An updated message replaces the last message when it is the same message. */
    @Synchronized
    fun updateWithMessage(message: BaseMessage, cacheExisted: Boolean): Boolean {
        // With no last message nothing is set, and the result is only !cacheExisted.
        val current = lastMessage ?: return !cacheExisted
        // Another message, or an older copy of the same one, leaves the last message alone.
        if (current.messageId != message.messageId || current.updatedAt > message.updatedAt) return false
        lastMessage = message
        return true
    }

    fun handleDeletedMessage(command: ReceiveDeleteMessageCommand) {
        // A command without an id is ignored; deleting the last message leaves it null, with
        // nothing taking its place.
        val id = command.messageId ?: return
        if (lastMessage?.messageId == id) lastMessage = null
    }

    /** Only the sender, or a member of an exclusive channel, can see a message of the channel. */
    fun canViewMessage(message: BaseMessage): Boolean {
        // Every message can be viewed in a non-exclusive channel; in an exclusive channel with no
        // current user, none can.
        if (!isExclusive) return true
        val me = context.currentUser ?: return false
        return BaseMessage.isSentBy(message, me) || containsMember(me.userId)
    }

    fun updateMessageOffset(offset: Long): Future<*> {
        // Only raises the offset; the returned future is already complete and holds the offset
        // passed in, whether it was applied or not.
        if (offset > messageOffsetTimestamp) messageOffsetTimestamp = offset
        return CompletableFuture.completedFuture(offset)
    }

    // --- synced message range (local cache) ---

    @Synchronized
    internal fun cacheChunk(chunk: MessageChunk): Boolean {
        // The first chunk is adopted as is; later ones are merged into the current chunk, and the
        // merge result is returned.
        val current = messageChunk
        if (current == null) {
            messageChunk = chunk
            return true
        }
        return current.merge(chunk)
    }

    @Synchronized
    internal fun cacheChunks(chunks: List<MessageChunk>): Boolean {
        var changed = false
        // forEach does not stop at the first change, so every chunk is merged.
        chunks.forEach { if (cacheChunk(it)) changed = true }
        return changed
    }

    @Synchronized
    internal fun updateMessageChunk(chunk: MessageChunk): Boolean {
        // Chunks that are equal by equals report no change.
        if (messageChunk == chunk) return false
        messageChunk = chunk
        return true
    }

    @Synchronized
    internal fun resetMessageChunk() {
        // One overload clears the range; the other sets it without merging.
        messageChunk = null
    }

    @Synchronized
    internal fun resetMessageChunk(chunk: MessageChunk) {
        messageChunk = chunk
    }

    // --- the app's calls ---

    /** Sends READ; on success the unread counts are cleared and the read is recorded. */
    fun markAsRead(handler: ((SendbirdException?) -> Unit)?) = sendRead(handler, true)

    /** Like [markAsRead], without telling the channel handlers about the local read. */
    fun markAsReadWithoutBroadcast(handler: ((SendbirdException?) -> Unit)?) = sendRead(handler, false)

    private fun sendRead(handler: ((SendbirdException?) -> Unit)?, broadcast: Boolean) {
        context.requestQueue.sendCommand(true, ChannelReadCommand(url)) { response ->
            when (response) {
                is Response.Success -> {
                    // The server's ts, or the local clock when the response has none, becomes the
                    // read time for myLastRead and for the broadcast.
                    val ts = response.value.json.getLongOrNull("ts") ?: System.currentTimeMillis()
                    myLastRead = maxOf(myLastRead, ts)
                    unreadMessageCount = 0
                    unreadMentionCount = 0
                    // Local state changes before the handler runs; on failure nothing local
                    // changes, and the handler gets the error.
                    if (broadcast) channelManager.markAsRead(this, ts)
                    runOnCallbackThread(handler) { it(null) }
                }
                is Response.Failure -> runOnCallbackThread(handler) { it(response.error) }
            }
        }
    }

    /**
     * A null handler becomes a null callback; the returned message comes straight from the
     * internal send.
     */
    fun sendUserMessage(params: UserMessageCreateParams, handler: ((UserMessage?, SendbirdException?) -> Unit)?): UserMessage =
        internalSendUserMessage(params, handler?.let { h -> UserMessageCallback { m, e -> h(m, e) } })

    fun sendFileMessage(params: FileMessageCreateParams, handler: ((FileMessage?, SendbirdException?) -> Unit)?): FileMessage =
        internalSendFileWithFileMessageParams(params, handler?.let { h -> SingleMessageCallback { m, e -> h(m, e) } })

    fun resendUserMessage(message: UserMessage, handler: ((UserMessage?, SendbirdException?) -> Unit)?): UserMessage =
        internalSendUserMessage(message, handler?.let { h -> UserMessageCallback { m, e -> h(m, e) } })

    fun resendFileMessage(message: FileMessage, handler: ((FileMessage?, SendbirdException?) -> Unit)?): FileMessage? =
        (message as? SingleFileMessage)?.let {
            internalSendFileMessage(it, handler?.let { h -> SingleMessageCallback { m, e -> h(m, e) } })
        }

    fun forwardUserMessage(target: GroupChannel, message: UserMessage, handler: ((UserMessage?, SendbirdException?) -> Unit)?): UserMessage =
        copyUserMessage(target, message, handler?.let { h -> UserMessageCallback { m, e -> h(m, e) } })

    /**
     * The same single-file restriction applies when forwarding.
     */
    fun forwardFileMessage(target: GroupChannel, message: FileMessage, handler: ((FileMessage?, SendbirdException?) -> Unit)?): FileMessage? =
        (message as? SingleFileMessage)?.let {
            copyFileMessage(target, it, handler?.let { h -> SingleMessageCallback { m, e -> h(m, e) } })
        }

    /**
     * The meta-array and translation calls adapt the lambdas in the same way and return what the
     * internal calls return.
     */
    fun addMetaArray(message: BaseMessage, key: String, handler: ((ReactionEvent?, SendbirdException?) -> Unit)?) =
        internalAddMetaArray(message, key, handler?.let { h -> ReactionEventCallback { ev, e -> h(ev, e) } })

    fun removeMetaArray(message: BaseMessage, key: String, handler: ((ReactionEvent?, SendbirdException?) -> Unit)?) =
        internalRemoveMetaArray(message, key, handler?.let { h -> ReactionEventCallback { ev, e -> h(ev, e) } })

    fun addMetaArrays(message: BaseMessage, metaArrays: List<MessageMetaArray>, handler: ((BaseMessage?, SendbirdException?) -> Unit)?) =
        internalAddMetaArrays(message, metaArrays, handler?.let { h -> MessageResultCallback { m, e -> h(m, e) } })

    fun deleteMetaArrays(message: BaseMessage, keys: List<String>, handler: ((BaseMessage?, SendbirdException?) -> Unit)?) =
        internalRemoveMetaArrays(message, keys, handler?.let { h -> MessageResultCallback { m, e -> h(m, e) } })

    fun translateUserMessage(message: UserMessage, targetLanguages: List<String>, handler: ((UserMessage?, SendbirdException?) -> Unit)?) =
        internalTranslateUserMessage(message, targetLanguages, handler?.let { h -> UserMessageCallback { m, e -> h(m, e) } })

    override fun describe(): String =
        "GroupChannel(${super.describe()}, customType=$customType, isSuper=$isSuper, isPublic=$isPublic, " +
            "myMemberState=$myMemberState, memberCount=$memberCount, unreadMessageCount=$unreadMessageCount, " +
            "unreadMentionCount=$unreadMentionCount, lastMessage=${lastMessage?.toLogString()}, messageChunk=$messageChunk)"

    override fun toString(): String = describe()

    /** The value a channel is sorted by under [order]. */
    private fun sortKey(order: ChannelSortOrder): Comparable<*> = when (order) {
        ChannelSortOrder.CHRONOLOGICAL -> createdAt
        // Under LATEST_LAST_MESSAGE, a channel without a last message sorts by its own creation
        // time.
        ChannelSortOrder.LATEST_LAST_MESSAGE -> lastMessage?.createdAt ?: createdAt
        // Lowercased, so names that differ only in case compare equal and fall to the url
        // tie-break.
        ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> name.lowercase()
        ChannelSortOrder.METADATA_VALUE_ALPHABETICAL -> name.lowercase()
    }

    companion object {
        /**
         * Milliseconds, compared with differences of System.currentTimeMillis in
         * hasExpiredTypingStatus.
         */
        private const val TYPING_EXPIRY_MS = 10_000L

        fun createMyGroupChannelListQuery(params: ChannelListQueryParams = ChannelListQueryParams()): GroupChannelListQuery {
            // The query is built on the client's main context and channel manager.
            val main = ChatClient.getChatMainBlocking(false)
            return GroupChannelListQuery(main.context, main.channelManager, params)
        }

        /**
         * Compares two channels for a list in [order]: by the order's key in [sortOrder], then by
         * url so that different channels never compare equal.
         */
        @Suppress("UNCHECKED_CAST")
        fun compare(a: GroupChannel, b: GroupChannel, order: ChannelSortOrder, sortOrder: SortOrder): Int {
            // Both keys come from the same order and so share a type, which the unchecked cast
            // relies on.
            val keyA = a.sortKey(order) as Comparable<Any>
            val keyB = b.sortKey(order) as Any
            val byKey = keyA.compareTo(keyB)
            // Keys of 100 and 200 under ASC give a negative result, so a comes before b, and DESC
            // negates it. Equal keys fall to url order, which DESC also negates.
            val result = if (byKey != 0) byKey else a.url.compareTo(b.url)
            return if (sortOrder == SortOrder.DESC) -result else result
        }
    }
}
